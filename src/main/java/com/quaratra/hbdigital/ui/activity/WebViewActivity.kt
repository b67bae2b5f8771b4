/*
 * Shows one web page in a WebView, taking the header title and the URL from the intent extras
 * "title" and "url"; the back image closes the screen.
 */
package com.quaratra.hbdigital.ui.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.ui.activity.base.BaseActivity

/*
网页（会员、隐私、用户协议）：标题取 title，加载 url
 */
class WebViewActivity : BaseActivity() {
    private lateinit var imag_fh: ImageView
    private lateinit var text_title: TextView
    private lateinit var webview: WebView

    override fun getContentViewId(): Int = R.layout.webviewactivity

    override fun initView(savedInstanceState: Bundle?) {
        imag_fh = findViewById(R.id.imag_fh)
        text_title = findViewById(R.id.text_title)
        webview = findViewById(R.id.webview)
        text_title.text = intent.getStringExtra("title")
        // A missing url extra becomes the text "null" through toString(), and that text is what
        // gets loaded.
        webview.loadUrl(intent.getStringExtra("url").toString())
        imag_fh.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
        }
    }
}
