/*
 * Drives the CreationRecord screen under Robolectric against the shared TestBackend server. Each
 * test logs in its own phone, seeds AI tasks through submitAiTask, builds the activity and waits
 * until the RecyclerView adapter holds an exact count. Paging is exercised by scrolling to row 9
 * and faking an upward drag on fbrefresh. Selection and deletion go through linear_gl, row clicks,
 * linear_qx, delect and the dialog's text_ok. TestBackend.down and use switch the server between
 * failing and answering within one test, and waitForFailure holds the test until the failure has
 * been reported.
 */
package com.quaratra.hbdigital.ui.activity

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.AiApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CreationRecordTest {
    /**
     * The one server that TestBackend shares; area(AiApi) on it lets a test check stored task text
     * directly, without going through the screen.
     */
    private val server = TestBackend.server

    @Before
    fun setUp() {
        // Runs before each test, so a down() left by an earlier test does not keep the server
        // failing.
        TestBackend.use()
    }

    /**
     * The user's tasks: one essay, then [posts] posts on topics 露营1.. (the newest listed first).
     * Gives their ids in that order.
     */
    private fun tasks(phone: String, posts: Int): List<String> {
        // Each test passes a phone of its own, so the tasks seeded here belong to that user alone
        // and other tests' tasks never change the row counts.
        val token = TestBackend.login(phone)
        // The essay is submitted first, so it is the oldest and its id comes first. The screen's
        // first tab shows only the posts: with posts = 3, open(3) sees three rows, 露营3, 露营2 and
        // 露营1, and the essay is not among them.
        return listOf(submitAiTask(server, JSONObject().put("token", token).put("template_type", "zuowenxiezuo")
            .put("zwzt", "我的家乡").put("zwwt", "记叙文").put("zwzs", "600"))) + (1..posts).map {
            submitAiTask(server, JSONObject().put("token", token).put("template_type", "xiaohongshuwenan")
                .put("xhszt", "露营$it").put("xhsfg", "干货"))
        }
    }

    /**
     * rows defaults to 10, the first page size seen when 13 posts exist. The wait ends only when
     * the adapter holds exactly rows items.
     */
    private fun open(rows: Int = 10): Pair<CreationRecord, RecyclerView> {
        val records = Robolectric.buildActivity(CreationRecord::class.java).setup().get()
        val list = records.findViewById<RecyclerView>(R.id.list_view)
        waitFor("first page") { list.adapter?.itemCount == rows }
        return records to list
    }

    /**
     * A row counts as marked when imag_xs shows the drawable made from R.mipmap.ico_pptxz;
     * shadowOf gives back the resource id that drawable was created from.
     */
    private fun marked(list: RecyclerView, i: Int) =
        shadowOf(row(list, i).findViewById<ImageView>(R.id.imag_xs).drawable).createdFromResId == R.mipmap.ico_pptxz

    private fun row(list: RecyclerView, i: Int): View {
        // Scrolling and then idling the main looper for 100 ms lets RecyclerView lay out and bind
        // the row. Without this, an off-screen position has no holder and the !! throws.
        list.scrollToPosition(i)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Takes the first 露营 followed by digits out of text_name. A row whose text contains 露营12 gives
     * 露营12, whatever other text surrounds it.
     */
    private fun topic(list: RecyclerView, i: Int) =
        Regex("露营\\d+").find(row(list, i).findViewById<TextView>(R.id.text_name).text)!!.value

    /** Pulls the list up from its bottom, which asks for the next page. */
    private fun pullUp(records: CreationRecord) {
        val pull = records.findViewById<View>(R.id.fbrefresh)
        // All events share one time stamp. The drag starts at y 500, moves through 450, 350 and
        // 250, and lifts at 100: an upward pull of 400 px.
        val t = SystemClock.uptimeMillis()
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 500f, 0))
        for (y in listOf(450f, 350f, 250f)) pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100f, y, 0))
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100f, 100f, 0))
    }

    @Test
    fun loadMoreAddsTheNextPageBelowAndSelectAllMarksBothPages() {
        tasks("13800006501", 13)
        val (records, list) = open()
        // Row 9 is the last row of the first page; scrolling to it puts the list at its end, which
        // the next line checks before the pull.
        row(list, 9)
        assertFalse(list.canScrollVertically(1))
        pullUp(records)
        // 13 posts with a page of 10 leave 3 more rows. The count reaches 13 only if the second
        // page is appended below the first rather than replacing it.
        waitFor("second page") { list.adapter?.itemCount == 13 }
        // Newest first across both pages: 露营13 at row 0 down to 露营1 at row 12.
        assertEquals((13 downTo 1).map { "露营$it" }, (0 until 13).map { topic(list, it) })

        records.findViewById<View>(R.id.linear_gl).performClick()
        // linear_qx, clicked after linear_gl, has to mark the rows of both pages, all 13 of them.
        records.findViewById<View>(R.id.linear_qx).performClick()
        assertTrue((0 until 13).all { marked(list, it) })
    }

    @Test
    fun manageAndSelectAllWorkOnAnEmptyList() {
        TestBackend.login("13800006504")
        // The user has submitted nothing, so open(0) waits for an adapter with no items.
        val (records, _) = open(0)
        records.findViewById<View>(R.id.linear_gl).performClick()
        records.findViewById<View>(R.id.linear_qx).performClick()
        // linear_qx on an empty list must not crash, and text_gl still reads 完成 as set by
        // linear_gl.
        assertEquals("完成", records.findViewById<TextView>(R.id.text_gl).text.toString())
    }

    @Test
    fun withTheBackendDownTheCategoriesFailAndManageStillWorks() {
        TestBackend.login("13800006505")
        TestBackend.down()
        // Built without open(): with the backend down no page arrives, so there is no row count to
        // wait for.
        val records = Robolectric.buildActivity(CreationRecord::class.java).setup().get()
        TestBackend.waitForFailure()
        records.findViewById<View>(R.id.linear_gl).performClick()
        records.findViewById<View>(R.id.linear_qx).performClick()
        assertEquals("完成", records.findViewById<TextView>(R.id.text_gl).text.toString())
    }

    @Test
    fun withTheBackendDownLoadMoreAndDeleteFailThenLoadMoreGetsPageTwo() {
        tasks("13800006506", 13)
        val (records, list) = open()
        row(list, 9)
        TestBackend.down()
        pullUp(records)
        TestBackend.waitForFailure()
        ShadowToast.reset()
        records.findViewById<View>(R.id.linear_gl).performClick()
        // In the linear_gl mode a row click selects the row instead of opening it; row 0 is 露营13.
        row(list, 0).performClick()
        records.findViewById<View>(R.id.delect).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_ok).performClick()
        // The delete fails as well, so nothing is removed, and the later check still finds all 13
        // topics.
        TestBackend.waitForFailure()

        // With the server answering again, the same pull has to load page two. This only works if
        // the failed pull neither advanced the page nor stopped further loads.
        TestBackend.use()
        row(list, 9)
        pullUp(records)
        waitFor("second page") { list.adapter?.itemCount == 13 }
        assertEquals((13 downTo 1).map { "露营$it" }, (0 until 13).map { topic(list, it) })
    }

    @Test
    fun deleteRemovesTheSelectedRecords() {
        // Ids come back in creation order: the essay, then 露营1, 露营2 and 露营3.
        val (essay, post1, post2, post3) = tasks("13800006503", 3)
        val (records, list) = open(3)
        records.findViewById<View>(R.id.linear_gl).performClick()
        // Rows 0 and 1 are 露营3 and 露营2, the two newest posts.
        row(list, 0).performClick()
        row(list, 1).performClick()
        records.findViewById<View>(R.id.delect).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_ok).performClick()
        // Only 露营1 is left in this tab; the essay sits in the other tab and does not count.
        waitFor("the list again") { list.adapter?.itemCount == 1 }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertEquals("露营1", topic(list, 0))
        val ai = server.area(AiApi::class.java)
        // taskText is null for a task the server no longer holds. post2 and post3 are gone, while
        // the essay and post1 remain.
        assertEquals(listOf(true, true, false, false), listOf(essay, post1, post2, post3).map { ai.taskText(it) != null })
    }

    @Test
    fun tabsListTheirRecordsAndARecordOpensItsText() {
        tasks("13800006502", 10)
        val (records, list) = open()
        val tabs = records.findViewById<LinearLayout>(R.id.linear_list)
        // The tab holding the posts comes first and the essay's tab second.
        assertEquals(listOf("小红书文案", "作文写作"), (0 until tabs.childCount).map {
            tabs.getChildAt(it).findViewById<TextView>(R.id.text_name).text.toString() })

        // Clicking relative_back inside tab 1 switches the list to that tab's single essay.
        tabs.getChildAt(1).findViewById<View>(R.id.relative_back).performClick()
        waitFor("the essay") { list.adapter?.itemCount == 1 }
        row(list, 0).performClick()
        val open = shadowOf(records).nextStartedActivity
        assertEquals("2", open.getStringExtra("type"))
        val result = Robolectric.buildActivity(AIGeneratedResult::class.java, open).setup().get()
        val text = result.findViewById<TextView>(R.id.text_context).text.toString()
        // The result screen shows exactly the text that the row's text_name showed.
        assertEquals(row(list, 0).findViewById<TextView>(R.id.text_name).text.toString(), text)
        // linear_cx stays hidden when a result is opened from a record.
        assertEquals(View.GONE, result.findViewById<View>(R.id.linear_cx).visibility)
    }
}
