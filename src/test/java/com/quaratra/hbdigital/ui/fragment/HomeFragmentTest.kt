/*
 * Robolectric tests that launch HomeActivity against the shared TestBackend server and check the
 * home tool grid. The first test covers a first launch: a consent dialog is shown, a device report
 * reaches the server, and once consent is accepted the tool tiles open their screens. The other
 * tests put "isone" to "1" before launching, then check logged-out clicks, a backend that is down,
 * and a tool-list reply that is HTML. Tests that click tiles first wait until the grid holds four
 * items, because rows exist only after the list has loaded and been laid out.
 */
package com.quaratra.hbdigital.ui.fragment

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.AiApi
import com.quaratra.hbdigital.server.BackendServer
import com.quaratra.hbdigital.ui.activity.FileFormatConversion
import com.quaratra.hbdigital.ui.activity.HomeActivity
import com.quaratra.hbdigital.ui.activity.PasswordLogin
import com.quaratra.hbdigital.ui.activity.Utilities
import com.quaratra.hbdigital.utils.ConstantUtil
import com.quaratra.hbdigital.utils.GetInfoUtils
import com.quaratra.hbdigital.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val server = TestBackend.server

    @Before
    fun setUp() {
        TestBackend.use()
    }

    /** The grid's row at [i], laid out. */
    private fun row(list: RecyclerView, i: Int): View {
        // RecyclerView creates view holders only in a layout pass, so the list is first measured
        // and laid out at a fixed 1080x1920. Without this, findViewHolderForAdapterPosition gives
        // null and the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun firstOpenAsksConsentReportsTheDeviceAndToolsOpenTheirScreens() {
        TestBackend.login("13800006001")
        // The server is shared across tests, so the report count is taken before launch; the check
        // below then expects exactly one more report.
        val reports = server.area(AiApi::class.java).deviceReports().size
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // single() fails unless exactly one AlertDialog has been shown, which is the consent
        // dialog.
        val consent = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        val list = home.findViewById<RecyclerView>(R.id.list_view)
        waitFor("hot tools") { list.adapter?.itemCount == 4 }
        val report = server.area(AiApi::class.java).deviceReports()
        assertEquals(reports + 1, report.size)
        assertEquals(GetInfoUtils.getDeviceBrand(), report.last()["appchannel"])

        // Accepting stores "1" under "isone", the same value the other tests put before launching.
        consent.findViewById<View>(R.id.text_ok).performClick()
        assertEquals("1", SpUtil["isone", ""])

        row(list, 0).performClick()
        // nextStartedActivity takes the intent off the queue, so the read after the third tile's
        // click sees that tile's screen and not this one.
        val tool = shadowOf(home).nextStartedActivity
        assertEquals(Utilities::class.java.name, tool.component!!.className)
        assertEquals("zuowenxiezuo", tool.getStringExtra("template_type"))
        assertEquals("作文写作", row(list, 0).findViewById<TextView>(R.id.text_name).text.toString())
        row(list, 2).performClick()
        assertEquals(FileFormatConversion::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutATokenToolsAndShortcutsAskForLogin() {
        SpUtil.put("isone", "1")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.list_view)
        waitFor("hot tools") { list.adapter?.itemCount == 4 }
        row(list, 0).performClick()
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        assertEquals(PasswordLogin::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.rellative_tsc).performClick()
        assertEquals(PasswordLogin::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun withTheBackendDownTheToolListSaysTheNetworkFailed() {
        SpUtil.put("isone", "1")
        TestBackend.down()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        TestBackend.waitForFailure()
    }

    @Test
    fun aToolListReplyThatIsNotJsonEndsTheLoading() {
        SpUtil.put("isone", "1")
        // a backend whose tool list answers a gateway's error page
        val gateway = BackendServer().start(0)
        gateway.route("/api/getappmodule") { BackendServer.Reply.html("502 Bad Gateway", "") }
        SpUtil.put(ConstantUtil.HOST, gateway.url())
        try {
            Robolectric.buildActivity(HomeActivity::class.java).setup()
            TestBackend.waitForFailure("数据解析失败")
        } finally {
            // The gateway is stopped in finally so that a failed wait does not leave it running.
            gateway.stop()
        }
    }
}
