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
import org.robolectric.shadows.ShadowDialog
import java.io.FileInputStream

/** Runs SelectTemplate from [intent] with its first template to the preview; the PreviewActivity intent. */
internal fun generateToPreview(intent: Intent): Intent {
    val screen = Robolectric.buildActivity(SelectTemplate::class.java, intent).setup().get()
    val list = screen.findViewById<RecyclerView>(R.id.list_view)
    waitFor("templates") { (list.adapter?.itemCount ?: 0) > 0 }
    screen.findViewById<View>(R.id.relaitve_xyb).performClick()
    // GETPPTJG is polled every 3 s until the build is done, then the file is downloaded
    waitFor("the PPT", 20000) { shadowOf(screen).peekNextStartedActivity() != null }
    val preview = shadowOf(screen).nextStartedActivity
    assertEquals(PreviewActivity::class.java.name, preview.component!!.className)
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

    private fun drag(view: View, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, fromY, 0))
        for (i in 1..4) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100f, fromY + (toY - fromY) * i / 4, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, toY, 0))
    }

    @Test
    fun loadMoreAddsThePageAndAFilterNarrowsTheList() {
        val intent = Intent().putExtra("tztype", "1").putExtra("srk", "主题")
        val screen = Robolectric.buildActivity(SelectTemplate::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list_view)
        waitFor("page 1") { list.adapter?.itemCount == 10 }
        list.scrollToPosition(9)
        shadowOf(Looper.getMainLooper()).idle()
        drag(screen.findViewById(R.id.fbrefresh), 600f, 200f)
        // every industry has one 简约 / 蓝色 template: 12 in all
        waitFor("page 2") { list.adapter?.itemCount == 12 }

        screen.findViewById<View>(R.id.relative_type).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val types = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.list_viewtk)
        types.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        assertEquals("法律", screen.findViewById<TextView>(R.id.text_type).text.toString())
        waitFor("filtered") { list.adapter?.itemCount == 1 }
    }
}
