package com.quaratra.hbdigital.ui.activity

import android.os.Bundle
import android.view.View
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.ui.activity.base.BaseActivity

class MistakesCollection : BaseActivity() {
    override fun getContentViewId(): Int = R.layout.mistakescollection

    override fun initView(savedInstanceState: Bundle?) {
    }

    override fun onClick(v: View?) {
    }
}
