/*
 * Exercises the template picker and the PPT build it starts. It covers paging with an upward drag,
 * the type filter dialog, recovery after list loads fail, failures at each step of generation, and
 * the end of status polling once the screen is gone. Two top-level helpers are shared with
 * EffectsFragmentTest. generateToPreview drives a screen from its intent to the PreviewActivity
 * intent it starts. slideTexts opens the file named by that intent's "filePath" extra with Apache
 * POI and returns one string per slide, its text shapes joined by "|". Gestures come from drag,
 * and the looper is idled wherever a click posts work.
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.PptApi
import com.quaratra.hbdigital.utils.ConstantUtil
import com.quaratra.hbdigital.utils.SpUtil
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFTextShape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.FileInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

/** Runs SelectTemplate from [intent] with its first template to the preview; the PreviewActivity intent. */
internal fun generateToPreview(intent: Intent): Intent {
    // No template is clicked: the next button is pressed once the list is no longer empty.
    val screen = Robolectric.buildActivity(SelectTemplate::class.java, intent).setup().get()
    val list = screen.findViewById<RecyclerView>(R.id.list_view)
    waitFor("templates") { (list.adapter?.itemCount ?: 0) > 0 }
    screen.findViewById<View>(R.id.relaitve_xyb).performClick()
    // GETPPTJG is polled every 3 s until the build is done, then the file is downloaded
    waitFor("the PPT", 20000) { shadowOf(screen).peekNextStartedActivity() != null }
    val preview = shadowOf(screen).nextStartedActivity
    assertEquals(PreviewActivity::class.java.name, preview.component!!.className)
    // The picker finishes itself when it hands over to the preview.
    assertTrue(screen.isFinishing)
    return preview
}

/** The texts of each slide of the downloaded PPT. */
internal fun slideTexts(preview: Intent): List<String> =
    FileInputStream(preview.getStringExtra("filePath")!!).use { input ->
        XMLSlideShow(input).use { show ->
            show.slides.map { s -> s.shapes.filterIsInstance<XSLFTextShape>().joinToString("|") { it.text } }
        }
    }

@RunWith(RobolectricTestRunner::class)
class SelectTemplateTest {
    @Before
    fun setUp() {
        TestBackend.use()
        TestBackend.login()
    }

    /**
     * Sends a down, four evenly spaced moves and an up to the view at x = 100, all with down time
     * t. From 600 to 200 the moves land at 500, 400, 300 and 200. The tests use this upward drag
     * for load-more and 200 to 600 for a pull-down refresh.
     */
    private fun drag(view: View, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, fromY, 0))
        for (i in 1..4) {
            // Event times step by 10 ms, and the up follows at 50 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100f, fromY + (toY - fromY) * i / 4, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, toY, 0))
    }

    @Test
    fun loadMoreAddsThePageAndAFilterNarrowsTheList() {
        val intent = Intent().putExtra("tztype", "1").putExtra("srk", "主题")
        val screen = Robolectric.buildActivity(SelectTemplate::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list_view)
        // The first page holds 10 templates.
        waitFor("page 1") { list.adapter?.itemCount == 10 }
        // Scrolling to the last item puts the list at its end before the upward drag.
        list.scrollToPosition(9)
        shadowOf(Looper.getMainLooper()).idle()
        drag(screen.findViewById(R.id.fbrefresh), 600f, 200f)
        // every industry has one 简约 / 蓝色 template: 12 in all
        waitFor("page 2") { list.adapter?.itemCount == 12 }

        screen.findViewById<View>(R.id.relative_type).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The type choices appear in a dialog, so its list is looked up in the latest dialog.
        val types = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.list_viewtk)
        // The item at position 7 is the type whose label must then show on the screen, and only
        // one template matches it.
        types.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        assertEquals("法律", screen.findViewById<TextView>(R.id.text_type).text.toString())
        waitFor("filtered") { list.adapter?.itemCount == 1 }
    }

    /**
     * The same extras as the first test, kept for the remaining tests.
     */
    private val topic = Intent().putExtra("tztype", "1").putExtra("srk", "主题")

    @Test
    fun withTheBackendDownTheListFailsAndLoadsAgainAfterward() {
        TestBackend.down()
        val screen = Robolectric.buildActivity(SelectTemplate::class.java, topic).setup().get()
        // The backend was down when the screen was built, so page 1 fails.
        TestBackend.waitForFailure() // page 1
        val list = screen.findViewById<RecyclerView>(R.id.list_view)
        val refresh = screen.findViewById<View>(R.id.fbrefresh)
        TestBackend.use()
        drag(refresh, 600f, 200f)
        // With page 1 failed, the drag loads the next page, which holds the 2 templates beyond the
        // first 10 (12 in all).
        waitFor("page 2") { list.adapter?.itemCount == 2 }
        TestBackend.down()
        ShadowToast.reset()
        drag(refresh, 600f, 200f)
        TestBackend.waitForFailure() // a load-more
        TestBackend.use()
        drag(refresh, 200f, 600f) // the failed load-more has ended, so a refresh starts
        // The refresh reloads page 1 with its 10 templates.
        waitFor("page 1") { list.adapter?.itemCount == 10 }
    }

    /** SelectTemplate from [intent] with its templates loaded. */
    private fun loaded(intent: Intent): ActivityController<SelectTemplate> {
        val screen = Robolectric.buildActivity(SelectTemplate::class.java, intent).setup()
        waitFor("templates") { (screen.get().findViewById<RecyclerView>(R.id.list_view).adapter?.itemCount ?: 0) > 0 }
        return screen
    }

    @Test
    fun withTheBackendDownGenerationEndsWithTheFailure() {
        val screen = loaded(topic).get()
        val next = screen.findViewById<View>(R.id.relaitve_xyb)
        TestBackend.down()
        next.performClick()
        TestBackend.waitForFailure() // GETZT
        TestBackend.use()
        ShadowToast.reset()
        next.performClick()
        TestBackend.down() // the PPT is asked for; its status poll is not
        TestBackend.waitForFailure() // GETPPTJG
        ShadowToast.reset()
        // download is called directly with a file URL on the stored host, so the download failure
        // path is reached although no file was built.
        screen.download(SpUtil[ConstantUtil.HOST, ""] + "/files/1/预览.ppt", "预览.ppt", "ppt")
        TestBackend.waitForFailure("下载失败")

        TestBackend.use()
        // A screen opened with "json" and "dagangsid" extras; its generate request is the one
        // expected to fail next.
        val outline = loaded(Intent().putExtra("json", "{}").putExtra("dagangsid", "1")).get()
        TestBackend.down()
        ShadowToast.reset()
        outline.findViewById<View>(R.id.relaitve_xyb).performClick()
        TestBackend.waitForFailure() // DGSCPPT
    }

    @Test
    fun leavingWhileTheBuildRunsStopsThePolling() {
        // the stand-in's builder is kept busy, so each poll answers pending
        val busy = CountDownLatch(1)
        // builder is private in PptApi, so it is made accessible and read from the server's PptApi
        // instance; the queued task blocks on busy.
        val builder = PptApi::class.java.getDeclaredField("builder").apply { isAccessible = true }
        (builder.get(TestBackend.server.area(PptApi::class.java)) as ExecutorService).execute { busy.await() }
        // The lambda reads the counter afresh on each call.
        val polls = { TestBackend.server.hits("/api/getpptjg") }
        try {
            val before = polls()
            loaded(topic).apply { get().findViewById<View>(R.id.relaitve_xyb).performClick() }
                .pause().stop().destroy() // left before the first poll
            val screen = loaded(topic)
            screen.get().findViewById<View>(R.id.relaitve_xyb).performClick()
            waitFor("the first poll") { polls() > before }
            // The pause and idle let the first poll's answer be handled on the main thread before
            // the screen is left.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            screen.pause().stop().destroy() // left with the next poll due in 3 s
            Thread.sleep(3500)
            shadowOf(Looper.getMainLooper()).idle()
            // Only the second screen's first poll counts. The first screen was destroyed before
            // polling, and the second before its next poll, so the total is before + 1.
            assertEquals(before + 1, polls())
        } finally {
            // Released in finally so the blocked executor task ends even when an assertion fails.
            busy.countDown()
        }
    }
}
