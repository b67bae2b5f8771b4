/*
 * Makes the activity draw under a transparent status bar with dark icons, sets the layout from
 * getContentViewId() and then calls initView. All loading calls share one AnimDrawableAlertDialog
 * held in dialog, which is created on the first showLoading call and reused after that.
 */
package com.quaratra.hbdigital.ui.activity.base

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.ui.fragment.base.IBaseView
import com.quaratra.hbdigital.utils.AnimDrawableAlertDialog
import com.quaratra.hbdigital.utils.ToastUtils

abstract class BaseActivity: Activity(),IBaseView {
    protected lateinit  var dialog:AnimDrawableAlertDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        //两个属性必须同时设置才能让状态栏和导航栏都透明,这个参数决定是否可以向上拉伸
        val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        decorView.systemUiVisibility = option
        window.statusBarColor = Color.parseColor("#00000000")
        // Dark status bar icons over the transparent status bar
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        // The content view must be set before initView runs so that any views it looks up already
        // exist.
        setContentView(getContentViewId())
        initView(savedInstanceState)
    }
    override fun showToast(message: String?) {
        ToastUtils.showToast(message.toString())
    }
    override fun showLoading() {
        if (!::dialog.isInitialized) {
            dialog= AnimDrawableAlertDialog(MyApplication.context);
        }
        if(!dialog.isShowing){
            dialog.show()
        }

    }
    override fun showLoading(message: String?) {
        if (!::dialog.isInitialized) {
            dialog= AnimDrawableAlertDialog(MyApplication.context);
        }
        // A null or empty message leaves the dialog hidden, and a dialog that is already showing
        // keeps its old text.
        if(!dialog.isShowing && !TextUtils.isEmpty(message)){
            dialog.show()
            dialog.text(message)
        }

    }
    override  fun hideLoading(){
        try {
            if (::dialog.isInitialized &&dialog.isShowing) {
                dialog.dismiss()
            }
        }catch (e:Exception){

        }

    }
}
