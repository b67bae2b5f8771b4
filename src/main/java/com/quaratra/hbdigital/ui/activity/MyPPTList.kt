package com.quaratra.hbdigital.ui.activity

import android.os.Bundle
import android.view.View
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.ui.activity.base.BaseActivity

class MyPPTList : BaseActivity() {
    override fun getContentViewId(): Int = R.layout.mypptlist

    override fun initView(savedInstanceState: Bundle?) {
    }

    override fun onClick(v: View?) {
    }
}
