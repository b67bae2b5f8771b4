/*
 * Lays the window out under a transparent status bar, sets the layout from getContentViewId() and
 * only then calls initView with the saved state. Every loading call shares one
 * AnimDrawableAlertDialog kept in dialog, created with the application context on first use;
 * hideLoading ignores any error from dismissing it.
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

abstract class BaseActivitybs: Activity(),IBaseView {
    protected lateinit  var dialog: AnimDrawableAlertDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        //两个属性必须同时设置才能让状态栏和导航栏都透明,这个参数决定是否可以向上拉伸
        val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        // Only these two flags are set, so the content is laid out behind the status bar and the
        // icon colour is not changed.
        decorView.systemUiVisibility = option
        window.statusBarColor = Color.parseColor("#00000000")

        setContentView(getContentViewId())
        initView(savedInstanceState)
    }
    override fun showToast(message: String?) {
        // A null message becomes the text "null" through toString().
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
        // Nothing is shown for a null or empty message, and the text is set only right after show.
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
