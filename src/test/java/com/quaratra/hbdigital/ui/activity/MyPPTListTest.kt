/*
 * Tests MyPPTList against TestBackend. Two PPTs are built for one user through the server's PptApi
 * area and awaited until both are done. The test then checks the screen's list order, the preview
 * launch, and deleting a selected row, plus the failure report when the backend is down. A preview
 * starts PreviewActivity with the PPT's url and the pptx extension. Deleting needs linear_gl to be
 * clicked first and a row to be selected.
 */
package com.quaratra.hbdigital.ui.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.PptApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyPPTListTest {
    private val server = TestBackend.server

    @Before
    fun setUp() {
        TestBackend.use()
    }

    @Test
    fun listsTheUsersPptsPreviewsOneAndDeletesTheSelected() {
        val user = server.requireUser(TestBackend.login("13800007777"))
        val api = server.area(PptApi::class.java)
        val first = api.fromTopic(user, "第一份", "mb001")
        val second = api.fromTopic(user, "第二份", "mb002")
        // Both PPTs must reach the done status before the list opens. This wait uses a longer
        // limit of 20000 than the other waits.
        waitFor("built", 20000) { api.ppt(first).status == "done" && api.ppt(second).status == "done" }

        val screen = Robolectric.buildActivity(MyPPTList::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list_view)
        waitFor("list") { list.adapter?.itemCount == 2 }
        // Idling lays out the rows, so findViewHolderForAdapterPosition can return them.
        shadowOf(Looper.getMainLooper()).idle()
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        // Newest first: the second PPT is row 0.
        assertEquals("第二份", row(0).findViewById<TextView>(R.id.text_name).text.toString())

        row(0).findViewById<View>(R.id.imag_dj).performClick()
        waitFor("preview") { shadowOf(screen).peekNextStartedActivity() != null }
        val preview = shadowOf(screen).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(api.ppt(second).url, preview.getStringExtra("url"))
        assertEquals("pptx", preview.getStringExtra("fileExt"))

        screen.findViewById<View>(R.id.linear_gl).performClick()
        assertEquals("完成", screen.findViewById<TextView>(R.id.text_gl).text.toString())
        screen.findViewById<View>(R.id.delect).performClick()
        // delect with nothing selected only shows a toast.
        assertEquals("请选择要删除的PPT", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idle()
        // Row 1 is the first PPT, and clicking imag_xs selects it.
        row(1).findViewById<View>(R.id.imag_xs).performClick()
        screen.findViewById<View>(R.id.delect).performClick()
        // Here delect deletes at once: the test clicks no text_ok before waiting for one row.
        waitFor("deleted") { list.adapter?.itemCount == 1 }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        // ppt(first) is null once the server has deleted that PPT.
        assertNull(api.ppt(first))
        assertNotNull(api.ppt(second))
        assertEquals("管理", screen.findViewById<TextView>(R.id.text_gl).text.toString())
    }

    @Test
    fun withTheBackendDownTheListSaysTheNetworkFailed() {
        TestBackend.login("13800007778")
        TestBackend.down()
        Robolectric.buildActivity(MyPPTList::class.java).setup()
        TestBackend.waitForFailure()
    }
}
