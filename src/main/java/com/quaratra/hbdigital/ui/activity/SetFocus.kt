package com.quaratra.hbdigital.ui.activity

import android.os.Bundle
import android.view.View
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.ui.activity.base.BaseActivity

class SetFocus : BaseActivity() {
    override fun getContentViewId(): Int = R.layout.setfocus

    override fun initView(savedInstanceState: Bundle?) {
    }

    override fun onClick(v: View?) {
    }
}
