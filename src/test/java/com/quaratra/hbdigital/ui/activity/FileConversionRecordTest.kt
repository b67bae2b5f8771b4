/*
 * Tests the FileConversionRecord screen against TestBackend. Conversion records are written
 * straight into the server's ConvertApi area for a freshly logged-in user. The tests then check
 * the first page of 10, the status text on each row, a second page loaded by an upward drag on the
 * SmartRefreshLayout, and a row click that starts PreviewActivity with a downloaded file. Rows are
 * measured and laid out by hand at 480 x 800 before their holders are looked up. Further tests
 * cover a user with no records and a first page that fails.
 */
package com.quaratra.hbdigital.ui.activity

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.ConvertApi
import com.quaratra.hbdigital.utils.SpUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileConversionRecordTest {
    private val server = TestBackend.server

    @Before
    fun setUp() {
        TestBackend.use()
    }

    /** Gives a new user [n] conversions, newest first: "f0" ... ; every third failed, the next running. */
    private fun records(n: Int): List<ConvertApi.Conversion> {
        // The last four digits are 1000 + n + nanoTime % 8000, so repeated runs get fresh users.
        // For example, n = 12 with a remainder of 5 gives 1017; the largest sum, 9011, still has
        // four digits.
        TestBackend.login("1390000" + (1000 + n + (System.nanoTime() % 8000)).toString().takeLast(4))
        // The bid of the user behind the token that login just stored selects which conversion
        // list is theirs.
        val bid = server.requireUser(SpUtil["token", ""]).bid
        val mine = server.area(ConvertApi::class.java).conversions(bid)
        // Inserting at 0 while counting down from n − 1 leaves f0 first: for n = 3 the list ends
        // up as f0, f1, f2.
        for (i in n - 1 downTo 0) mine.add(0, ConvertApi.Conversion().apply {
            original_file_url = "f$i.pdf"
            target_extension = "docx"
            create_time = "2025-01-01 10:00:0$i"
            // i % 3 picks the status: i = 0 gives "1", i = 1 gives "2" and i = 2 gives "0". Rows
            // 0, 1 and 2 show these as 转换成功, 转换失败 and 转换中.
            conversion_status = listOf("1", "2", "0")[i % 3]
            // Each result is a stored three-byte file, and the preview check later reads that
            // length.
            conversion_result = listOf(server.storeFile("r$i.docx", byteArrayOf(1, 2, 3)))
        })
        return mine
    }

    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        // Measuring and laying out by hand gives the RecyclerView a size, so the scrolled-to row
        // gets bound. Without this, findViewHolderForAdapterPosition returns null.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 800)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun pullUp(refresh: SmartRefreshLayout) {
        val t = SystemClock.uptimeMillis()
        for ((i, y) in listOf(600f, 500f, 400f, 300f, 200f).withIndex()) {
            // The first point is DOWN, the last is UP, and the points between are MOVE. Each event
            // comes 10 ms after the one before, making an upward drag of 400 px.
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 4) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 100f, y, 0))
        }
    }

    @Test
    fun recordsArePagedWithStatusAndARowOpensItsResult() {
        val mine = records(12)
        val activity = Robolectric.buildActivity(FileConversionRecord::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list_view)
        waitFor("first page") { list.adapter?.itemCount == 10 }
        assertEquals("f0.pdf转docx", list.row(0).text(R.id.text_name))
        assertEquals("转换成功", list.row(0).text(R.id.text_zhteyp))
        assertEquals("转换失败", list.row(1).text(R.id.text_zhteyp))
        assertEquals("转换中", list.row(2).text(R.id.text_zhteyp))

        list.row(9)
        pullUp(activity.findViewById(R.id.fbrefresh))
        // 12 records with a page of 10 leave 2 more rows for the second page, f10 and f11.
        waitFor("second page") { list.adapter?.itemCount == 12 }
        assertEquals("f10.pdf转docx", list.row(10).text(R.id.text_name))
        assertEquals("f11.pdf转docx", list.row(11).text(R.id.text_name))

        list.row(0).performClick()
        waitFor("preview") { shadowOf(activity).peekNextStartedActivity() != null }
        val preview = shadowOf(activity).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, preview.component!!.className)
        assertEquals("docx", preview.getStringExtra("fileExt"))
        assertEquals(mine[0].conversion_result[0], preview.getStringExtra("url"))
        // filePath names the downloaded copy, which holds the three bytes the server stored.
        assertEquals(3L, File(preview.getStringExtra("filePath")!!).length())
    }

    @Test
    fun noRecordsShowsTheEmptyView() {
        records(0)
        val activity = Robolectric.buildActivity(FileConversionRecord::class.java).setup().get()
        waitFor("empty view") { activity.findViewById<View>(R.id.linear_zwsj).visibility == View.VISIBLE }
        // fbrefresh is hidden while the empty view shows.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fbrefresh).visibility)
    }

    @Test
    fun withTheBackendDownPage1FailsAndALoadMoreLoadsAfterward() {
        records(12)
        TestBackend.down()
        val activity = Robolectric.buildActivity(FileConversionRecord::class.java).setup().get()
        TestBackend.waitForFailure()
        TestBackend.use()
        // Page 1 failed, so the adapter is empty. The pull fetches page 2 alone, giving 2 rows
        // with f10 first.
        pullUp(activity.findViewById(R.id.fbrefresh))
        val list = activity.findViewById<RecyclerView>(R.id.list_view)
        waitFor("page 2") { list.adapter?.itemCount == 2 }
        assertEquals("f10.pdf转docx", list.row(0).text(R.id.text_name))
    }
}
