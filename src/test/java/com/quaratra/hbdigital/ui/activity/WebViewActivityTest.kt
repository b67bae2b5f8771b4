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
    fun agreementRowsOfTheMyTabOpenTheirPages() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.linear_my).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        for ((row, title, url) in listOf(
            Triple(R.id.relative_ysxy, "隐私协议", NetConst.YSXY),
            Triple(R.id.relative_yhxy, "用户协议", NetConst.YHXY)
        )) {
            home.findViewById<View>(row).performClick()
            val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            assertEquals(title, page.findViewById<TextView>(R.id.text_title).text.toString())
            assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        }
    }
}
