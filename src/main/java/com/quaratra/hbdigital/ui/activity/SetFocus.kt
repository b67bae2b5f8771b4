/*
 * Settings screen offering log-out and account cancellation, each behind a confirm dialog. Log-out
 * only clears the stored token on the device, calls MyApplication.init() and closes. Cancellation
 * first sends the token to the server in zhuxiao, whose callback sends a code to handler. Code 1
 * shows a toast and then does the same local clean-up as log-out.
 */
package com.quaratra.hbdigital.ui.activity

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/*
设置：退出登录、注销账号
 */
class SetFocus : BaseActivity() {
    private lateinit var imag_fh: ImageView
    private lateinit var text_title: TextView
    private lateinit var relative_offzh: RelativeLayout
    private lateinit var text_out: TextView
    private lateinit var message: String

    override fun getContentViewId(): Int = R.layout.setfocus

    override fun initView(savedInstanceState: Bundle?) {
        imag_fh = findViewById(R.id.imag_fh)
        text_title = findViewById(R.id.text_title)
        text_title.text = "设置"
        relative_offzh = findViewById(R.id.relative_offzh)
        text_out = findViewById(R.id.text_out)
        imag_fh.setOnClickListener(this)
        relative_offzh.setOnClickListener(this)
        text_out.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
            // Log-out sends no request; everything happens on the device.
            R.id.text_out -> showQrDialog(R.layout.tuichu_dialog) {
                // 退出登录：清掉 token，回到登录
                SpUtil.put("token", "")
                MyApplication.init()
                finish()
            }
            R.id.relative_offzh -> showQrDialog(R.layout.zhuxiao_dialog) { zhuxiao() }
        }
    }

    //确认框：text_qx 取消，text_ok 确定
    private fun showQrDialog(layout: Int, ok: () -> Unit) {
        val dialog = AlertDialog.Builder(this).create()
        dialog.show()
        // With cancelling turned off, back and outside taps do nothing, so only text_qx or text_ok
        // close the dialog.
        dialog.setCancelable(false)
        val root = View.inflate(this, layout, null)
        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The content is set after show(), because an AlertDialog installs its own layout when
        // first shown and would replace a view set earlier.
        dialog.setContentView(root)
        root.findViewById<TextView>(R.id.text_qx).setOnClickListener { dialog.dismiss() }
        root.findViewById<TextView>(R.id.text_ok).setOnClickListener {
            // The dialog is dismissed before the action runs, so it is gone before the action
            // finishes the activity.
            dialog.dismiss()
            ok()
        }
    }

    //注销账号
    private fun zhuxiao() {
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.ZXZH
        println("===>>注销账号url：$url")
        val object1 = JSONObject()
        try {
            // The token comes from SpUtil with "" as the default.
            object1.put("token", SpUtil.get("token", ""))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Okhttp3Utils.getInstance().doPostJson(url, object1.toString(), object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call, response: Response) {
                val responseStr = response.body!!.string()
                try {
                    println("===>>注销账号返回：$responseStr")
                    val jsonObject = JSONObject(responseStr)
                    if (jsonObject.getString("code") == "0") {
                        handler.sendMessage(Message().apply { what = 1 })
                    } else if (jsonObject.getString("code") == "100") {
                        SpUtil.put("token", "")
                        handler.sendMessage(Message().apply { what = 88 })
                    } else {
                        message = jsonObject.getString("msg")
                        handler.sendMessage(Message().apply { what = 2 })
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call, e: IOException) {
                message = "网络连接失败"
                handler.sendMessage(Message().apply { what = 2 })
            }
        })
    }

    /**
     * 1 注销成功（清掉 token，回到登录），2 服务器的提示，88 token 失效
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast("账号已注销")
                    SpUtil.put("token", "")
                    MyApplication.init()
                    finish()
                }
                2 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    MyApplication.init()
                }
            }
        }
    }
}
