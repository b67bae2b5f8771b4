/*
 * Checks the authoring tools screen, which fills a hot list and a practical list from the backend.
 * A practical row opens Utilities with the template's type and name, and the records entry opens
 * CreationRecord. A second test checks that a backend failure is reported when either list's
 * request fails. The practical list's request is started by the hot list's reply, which is why the
 * two lists can fail separately.
 */
package com.quaratra.hbdigital.ui.activity

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthoringToolTest {
    @Before
    fun setUp() {
        TestBackend.use()
        TestBackend.login("13800006101")
    }

    @Test
    fun hotThenPracticalToolsAndTheRecordsEntry() {
        val tools = Robolectric.buildActivity(AuthoringTool::class.java).setup().get()
        val hot = tools.findViewById<RecyclerView>(R.id.list_view)
        val practical = tools.findViewById<RecyclerView>(R.id.list_view1)
        // Each list is filled by its own request, so the test waits until the hot list has 4 items
        // and the practical list has 2.
        waitFor("both lists") { hot.adapter?.itemCount == 4 && practical.adapter?.itemCount == 2 }

        // Measuring and laying out the list by hand creates its view holders; without this step,
        // findViewHolderForAdapterPosition returns null.
        practical.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        practical.layout(0, 0, 1080, practical.measuredHeight)
        // Position 1 is the second practical tool, which the assertions below expect to be the
        // short-video script template.
        practical.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val open = shadowOf(tools).nextStartedActivity
        assertEquals(Utilities::class.java.name, open.component!!.className)
        assertEquals("shipinjiaoben", open.getStringExtra("template_type"))
        assertEquals("短视频脚本", open.getStringExtra("template_name"))

        tools.findViewById<View>(R.id.linear_jl).performClick()
        assertEquals(CreationRecord::class.java.name, shadowOf(tools).nextStartedActivity.component!!.className)
    }

    @Test
    fun withTheBackendDownEitherListReportsTheFailure() {
        TestBackend.down()
        // With the backend down before setup, the hot list's first request fails.
        Robolectric.buildActivity(AuthoringTool::class.java).setup()
        TestBackend.waitForFailure()

        // The hot list's request goes out at once; the practical list's, which its reply starts, fails.
        TestBackend.use()
        // Clears the earlier failure toast so it cannot satisfy the next wait.
        ShadowToast.reset()
        // Only create() runs, and the backend is then taken down, so the hot list's reply is the
        // last request that gets through.
        val tools = Robolectric.buildActivity(AuthoringTool::class.java).create().get()
        TestBackend.down()
        TestBackend.waitForFailure()
        // The hot list is filled from its reply, while the practical list's adapter is never set
        // because its request failed.
        assertEquals(4, tools.findViewById<RecyclerView>(R.id.list_view).adapter!!.itemCount)
        assertNull(tools.findViewById<RecyclerView>(R.id.list_view1).adapter)
    }
}
