package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.ui.activity.base.BaseActivity

/**
 * 启动页：进入首页
 */
class startActivity : BaseActivity() {
    override fun getContentViewId(): Int = R.layout.startactivity

    override fun initView(savedInstanceState: Bundle?) {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    override fun onClick(v: View?) {
    }
}
