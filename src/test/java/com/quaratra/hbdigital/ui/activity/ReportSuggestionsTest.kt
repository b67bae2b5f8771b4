/*
 * Covers the report-and-suggestion screen in three tests. The first picks three pictures through
 * the gallery and submits text, contact and pictures. The second checks the client-side refusals
 * for empty content or contact. The third has the picture upload and the submit fail with the
 * backend down. A pick is simulated by clicking the grid's last cell, taking the ACTION_PICK
 * intent it started for a result and answering with the URI of a cache file holding the bytes of
 * png. The submitted report is read back from the server by the user's bid, and each stored
 * picture is compared byte for byte with png.
 */
package com.quaratra.hbdigital.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.MyApi
import com.quaratra.hbdigital.utils.SpUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ReportSuggestionsTest {
    private val server = TestBackend.server

    @Before
    fun setUp() {
        TestBackend.use()
        SpUtil.put("isone", "1")
    }

    /** A real 1x1 PNG, as a gallery would give. */
    private val png = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    )

    @Test
    fun reportWithThreePicturesIsSubmitted() {
        // login() returns a token; the server resolves it to the user whose bid keys the feedback
        // list read at the end.
        val bid = server.requireUser(TestBackend.login("13800004201")).bid
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.linear_my).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<View>(R.id.relative_jbjy).performClick()
        // The report screen is built from the intent the My tab's row started.
        val report = Robolectric.buildActivity(ReportSuggestions::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = report.findViewById<RecyclerView>(R.id.list_view)
        // The same file answers every pick, so all three uploaded pictures must equal png.
        val file = File(report.cacheDir, "pick.png").apply { writeBytes(png) }

        for (n in 1..3) {
            // the last cell is the "add" slot; it opens the gallery
            list.getChildAt(list.childCount - 1).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val pick = shadowOf(report).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.data)
            shadowOf(report).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            // picture cells have no click; the add slot stays last until there are three
            waitFor("picture $n") { (0 until list.childCount).count { !list.getChildAt(it).hasOnClickListeners() } == n }
            // The adapter holds the pictures plus one add slot until there are three. n=1 gives 2
            // cells and n=2 gives 3. At n=3 the count stays 3 because the slot is gone.
            assertEquals(minOf(n + 1, 3), list.adapter!!.itemCount)
        }

        report.findViewById<EditText>(R.id.edit_content).setText("希望增加夜间模式")
        report.findViewById<EditText>(R.id.edit_phone).setText("13800004201")
        report.findViewById<View>(R.id.text_out).performClick()
        // The screen finishing marks the server's acceptance; the success toast is read
        // afterwards.
        waitFor("submitted") { report.isFinishing }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        // single() fails unless exactly one feedback entry exists for this user, so a duplicate
        // submit would fail the test.
        val sent = server.area(MyApi::class.java).feedback(bid).single()
        assertEquals("希望增加夜间模式", sent.content)
        assertEquals("13800004201", sent.contact)
        assertEquals(3, sent.imgs.size)
        // Each stored picture path is resolved to a file on the server and must hold png exactly,
        // so the upload carried the picked bytes unchanged.
        sent.imgs.forEach { assertArrayEquals(png, server.localFile(it)!!.toFile().readBytes()) }
    }

    @Test
    fun emptyContentOrContactIsRefused() {
        TestBackend.login("13800004202")
        // The controller is kept so the activity can be destroyed at the end of the test.
        val controller = Robolectric.buildActivity(ReportSuggestions::class.java).setup()
        val report = controller.get()
        // Only the submit endpoint is counted; both refusals must leave its count unchanged.
        val before = server.hits("/api/getjbjy")
        report.findViewById<View>(R.id.text_out).performClick()
        assertEquals("请填写宝贵意见", ShadowToast.getTextOfLatestToast())
        report.findViewById<EditText>(R.id.edit_content).setText("内容")
        report.findViewById<View>(R.id.text_out).performClick()
        assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast())
        // The pause gives any stray submit time to reach the server before the count is compared.
        Thread.sleep(300)
        assertEquals(before, server.hits("/api/getjbjy"))
        assertFalse(report.isFinishing)
        controller.destroy() // leaves EventBus
    }

    @Test
    fun withTheBackendDownThePictureAndTheReportSayTheNetworkFailed() {
        // Taken down before the screen is built, so the picture upload and the submit both fail.
        TestBackend.down()
        val controller = Robolectric.buildActivity(ReportSuggestions::class.java).setup()
        val report = controller.get()
        val list = report.findViewById<RecyclerView>(R.id.list_view)
        val file = File(report.cacheDir, "pick.png").apply { writeBytes(png) }
        // With no pictures, the add slot is the only cell, so the last child is that slot.
        list.getChildAt(list.childCount - 1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(report).nextStartedActivityForResult
        shadowOf(report).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        TestBackend.waitForFailure()
        // The failed upload added no picture: only the add slot remains.
        assertEquals(1, list.adapter!!.itemCount)

        ShadowToast.reset()
        report.findViewById<EditText>(R.id.edit_content).setText("内容")
        report.findViewById<EditText>(R.id.edit_phone).setText("13800004203")
        report.findViewById<View>(R.id.text_out).performClick()
        TestBackend.waitForFailure()
        // A failed submit leaves the screen open.
        assertFalse(report.isFinishing)
        controller.destroy() // leaves EventBus
    }
}
