/*
 * Robolectric tests of the member tab inside HomeActivity, run against the shared TestBackend
 * server. They cover the plan list and the agreement page, an order placed with the default
 * method, refusals that come before any request, and both Alipay answers. Tests reach the tab
 * through memberTab, which waits for three plans and lays the rows out so that getChildAt can
 * address them; they read placed orders from the server through orders. The last test also
 * registers this class on EventBus, so onLogon and onMember record into seen what the app's state
 * was as each event arrived.
 */
package com.quaratra.hbdigital.ui.fragment

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.eventbus.HuiyuanEventBus
import com.quaratra.hbdigital.eventbus.PhoneLogonEventBus1
import com.quaratra.hbdigital.server.PayApi
import com.quaratra.hbdigital.ui.activity.HomeActivity
import com.quaratra.hbdigital.ui.activity.PasswordLogin
import com.quaratra.hbdigital.ui.activity.WebViewActivity
import com.quaratra.hbdigital.utils.SpUtil
import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MemberFragmentTest {
    private val server = TestBackend.server
    /** What the pay events found when they came (subscribers left by earlier tests may post more later). */
    private val seen = mutableListOf<String>()
    /**
     * Assigned in the paid-Alipay test before the class registers on EventBus, since onMember
     * reads it.
     */
    private lateinit var generate: TextView

    @Before
    fun setUp() {
        TestBackend.use()
        SpUtil.put("isone", "1")
    }

    /**
     * PostThread delivers on the posting thread, so the "ishy" value recorded is the one in place
     * when the event is posted.
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun onLogon(event: PhoneLogonEventBus1) {
        seen.add("logon, ishy " + SpUtil["ishy", ""])
    }

    @Subscribe(threadMode = ThreadMode.PostThread)
    fun onMember(event: HuiyuanEventBus) {
        seen.add("member, ppt tab " + generate.text) // HomeActivity, registered first, has refreshed it
    }

    /** Opens the member tab and waits for the plans; returns the tab's view (HomeFragment has a list_view too). */
    private fun memberTab(home: HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()): View {
        home.findViewById<View>(R.id.linear_member).performClick()
        // Runs the queued fragment switch so the MemberFragment exists before single(), which
        // fails unless exactly one is attached.
        shadowOf(Looper.getMainLooper()).idle()
        val tab = home.supportFragmentManager.fragments.filterIsInstance<MemberFragment>().single().requireView()
        val list = tab.findViewById<RecyclerView>(R.id.list_view)
        waitFor("plans") { list.adapter?.itemCount == 3 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // a frame lays the rows out
        return tab
    }

    /**
     * Orders are kept per user bid, so the token is first mapped to its user on the server.
     */
    private fun orders(token: String) = server.area(PayApi::class.java).orders(server.requireUser(token).bid)

    @Test
    fun plansListedAndTheChosenPlanIsOrderedByWeChat() {
        val token = TestBackend.login("13800005001")
        val tab = memberTab()
        val list = tab.findViewById<RecyclerView>(R.id.list_view)
        assertEquals("月度会员", list.getChildAt(0).findViewById<TextView>(R.id.text_name).text.toString())
        assertEquals("￥38", list.getChildAt(0).findViewById<TextView>(R.id.text_gqx).text.toString())
        assertTrue(tab.findViewById<TextView>(R.id.text_sm).text.startsWith("1. 会员有效期内"))
        tab.findViewById<View>(R.id.text_yhxy).performClick()
        val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals(server.url() + "/page/hyxy", page.getStringExtra("url"))

        // Choosing the second row orders packgeid "2". With no method click the order has
        // chargetype "3", while the Alipay test below gives "1".
        list.getChildAt(1).findViewById<View>(R.id.relaitvie_back).performClick()
        tab.findViewById<View>(R.id.linear_gx).performClick()
        tab.findViewById<View>(R.id.relative_zf).performClick()
        waitFor("order") { orders(token).isNotEmpty() }
        assertEquals("2", orders(token).single().packgeid)
        assertEquals("3", orders(token).single().chargetype)
        // No payment completes, so "ishy" stays empty.
        assertEquals("", SpUtil["ishy", ""])
    }

    @Test
    fun payIsRefusedWithoutTheTickOrALogin() {
        val tab = memberTab()
        // The hit count is taken before the clicks. Only the last click, made with a token, may
        // reach /api/getpaycs, so exactly one more hit is expected at the end.
        val before = server.hits("/api/getpaycs")
        val pay = tab.findViewById<View>(R.id.relative_zf)
        pay.performClick()
        assertEquals("请勾选会员协议", ShadowToast.getTextOfLatestToast())

        tab.findViewById<View>(R.id.linear_gx).performClick()
        pay.performClick()
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(PasswordLogin::class.java.name, app.nextStartedActivity.component!!.className)

        SpUtil.put("token", "unknown")
        pay.performClick()
        // peek leaves the intent in place while polling. The token "unknown" belongs to no
        // logged-in user, so the app opens the login screen again.
        waitFor("login again (10006)") {
            app.peekNextStartedActivity()?.component?.className ==
                PasswordLogin::class.java.name
        }
        assertEquals(before + 1, server.hits("/api/getpaycs"))
    }

    @Test
    fun unpaidAlipayAnswerSaysFailed() {
        val token = TestBackend.login("13800005002")
        val tab = memberTab()
        tab.findViewById<View>(R.id.linear_zfb).performClick()
        tab.findViewById<View>(R.id.linear_gx).performClick()
        tab.findViewById<View>(R.id.relative_zf).performClick()
        // PayTask here answers "6001" unless a test sets another result, so the app shows the
        // failure toast.
        waitFor("pay answer") { ShadowToast.getTextOfLatestToast() == "支付失败" }
        assertEquals("1", orders(token).single().chargetype)
        assertEquals("1", orders(token).single().packgeid) // the first plan is chosen from the start
        assertEquals("", SpUtil["ishy", ""])
    }

    @Test
    fun paidAlipayAnswerMakesAMemberAndRefreshesThePptTab() {
        TestBackend.login("13800005003")
        SpUtil.put("isyc", "true")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.linear_effects).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        generate = home.findViewById(R.id.text_sc)
        assertEquals("看广告3次免费生成", generate.text.toString())

        // The same activity is reused, so the PPT tab's text_sc read above is the one that the
        // member event refreshes.
        val tab = memberTab(home)
        // Registered only now, after generate is set. It is unregistered in finally so that a
        // failed wait leaves no subscriber behind for later tests.
        EventBus.getDefault().register(this)
        try {
            tab.findViewById<View>(R.id.linear_zfb).performClick()
            tab.findViewById<View>(R.id.linear_gx).performClick()
            // Only the next payV2 call answers "9000"; later calls are unpaid again.
            PayTask.setNextResultForTest(mapOf("resultStatus" to "9000", "result" to "paid"))
            tab.findViewById<View>(R.id.relative_zf).performClick()
            waitFor("pay answer") { ShadowToast.getTextOfLatestToast() == "支付成功" }
        } finally {
            EventBus.getDefault().unregister(this)
        }
        assertEquals(listOf("logon, ishy 1", "member, ppt tab 立即生成"), seen.take(2))
    }
}
