/*
 * Checks the My tab's customer-service row. Logged out, it asks the user to log in and starts
 * PasswordLogin from the home activity. Logged in, it goes on to the WeChat customer-service call,
 * and without WeChat that call ends in the SDK's unsupported-version toast. myTab builds
 * HomeActivity, opens its My tab and drains the looper before the row is clicked.
 */
package com.quaratra.hbdigital.ui.fragment

import android.os.Looper
import android.view.View
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.ui.activity.HomeActivity
import com.quaratra.hbdigital.ui.activity.PasswordLogin
import com.quaratra.hbdigital.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CustomerServiceTest {
    @Before
    fun setUp() {
        TestBackend.use()
        SpUtil.put("isone", "1")
    }

    private fun myTab(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.linear_my).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return home
    }

    @Test
    fun customerServiceWithoutWeChatShowsTheSdkToast() {
        TestBackend.login("13800004301")
        myTab().findViewById<View>(R.id.relative_lxkf).performClick()
        // This toast comes from the WeChat path, not from the app's login check.
        assertEquals("当前微信版本不支持跳转客服", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun customerServiceAsksToLogInFirst() {
        val home = myTab()
        home.findViewById<View>(R.id.relative_lxkf).performClick()
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        // The login screen is started straight from the home activity.
        assertEquals(PasswordLogin::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
