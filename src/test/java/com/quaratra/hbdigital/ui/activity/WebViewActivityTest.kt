/*
 * Checks that the My tab's privacy row opens WebViewActivity titled "隐私协议" and loading
 * NetConst.YSXY. The page is built from the intent the row started. The URL is read from the
 * WebView shadow's last loaded URL, not from a request to the backend.
 */
package com.quaratra.hbdigital.ui.activity

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    @Before
    fun setUp() {
        TestBackend.use()
        SpUtil.put("isone", "1")
    }

    @Test
    fun privacyRowOfTheMyTabOpensItsPage() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.linear_my).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<View>(R.id.relative_ysxy).performClick()
        // nextStartedActivity pops the row's intent, so the page gets the row's extras.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("隐私协议", page.findViewById<TextView>(R.id.text_title).text.toString())
        assertEquals(NetConst.YSXY, shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
