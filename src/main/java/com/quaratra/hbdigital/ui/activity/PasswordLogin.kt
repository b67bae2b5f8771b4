/*
 * Logs in with a phone number and a verification code. The buttons first check that the fields are
 * not empty. getCode then asks the server to send a code, and login exchanges the phone and code
 * for a token. Each callback stores its result in a field (message or token) before sending a code
 * to handler. Handler hides the loading dialog and acts on the code; code 3 saves the token, posts
 * PhoneLogonEventBus1("1") and closes the screen.
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.eventbus.PhoneLogonEventBus1
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils
import com.quaratra.hbdigital.utils.WeChatPayInstance

import de.greenrobot.event.EventBus

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * 手机号 + 验证码登录
 */
class PasswordLogin : BaseActivity(), View.OnClickListener {
    private lateinit var imag_fh: ImageView
    private lateinit var edit_phone: EditText
    private lateinit var edit_code: EditText
    private lateinit var text_fsyzm: TextView
    private lateinit var relative_dl: RelativeLayout
    private lateinit var linear_wxdl: LinearLayout
    private lateinit var text_xy: TextView
    /**
     * Filled by either callback just before code 2 is sent.
     */
    private lateinit var message: String
    /**
     * Set from the login reply before code 3 is sent, and read only in that branch.
     */
    private lateinit var token: String

    override fun getContentViewId(): Int = R.layout.passwordlogin

    override fun initView(savedInstanceState: Bundle?) {
        imag_fh = findViewById(R.id.imag_fh)
        edit_phone = findViewById(R.id.edit_phone)
        edit_code = findViewById(R.id.edit_code)
        text_fsyzm = findViewById(R.id.text_fsyzm)
        relative_dl = findViewById(R.id.relative_dl)
        linear_wxdl = findViewById(R.id.linear_wxdl)
        text_xy = findViewById(R.id.text_xy)
        imag_fh.setOnClickListener(this)
        text_fsyzm.setOnClickListener(this)
        relative_dl.setOnClickListener(this)
        linear_wxdl.setOnClickListener(this)
        text_xy.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
            R.id.text_fsyzm -> {
                // Only emptiness is checked; any other text, spaces included, goes to the server
                // as typed.
                if (edit_phone.text.toString() == "") {
                    ToastUtils.showToast("请输入手机号")
                    return
                }
                getCode()
            }
            R.id.relative_dl -> {
                // The phone is checked first, so with both fields empty only the phone toast
                // shows.
                if (edit_phone.text.toString() == "") {
                    ToastUtils.showToast("请输入手机号")
                    return
                }
                if (edit_code.text.toString() == "") {
                    ToastUtils.showToast("请输入验证码")
                    return
                }
                login()
            }
            // Hands off to gotoWeChatAppLogin; this class does not handle the result of that
            // login.
            R.id.linear_wxdl -> WeChatPayInstance.getInstance().gotoWeChatAppLogin(this)
            // Passes the title and url extras that WebViewActivity reads.
            R.id.text_xy -> startActivity(
                Intent(this, WebViewActivity::class.java)
                    .putExtra("title", "用户协议")
                    .putExtra("url", NetConst.YHXY)
            )
        }
    }

    //获取验证码
    private fun getCode() {
        DialogUtils.showLoadingDialog(this)
        val url: String = NetConst.FSYZM
        val jsonObject = JSONObject()
        try {
            jsonObject.put("phone", edit_phone.text.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val json = jsonObject.toString()
        println("===>>获取验证码参数：$json")
        Okhttp3Utils.getInstance().doPostJson(url, json, object : Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response) {
                val jsonStr = response.body!!.string()
                try {
                    println("===>>获取验证码返回：$jsonStr")
                    val jsonObject2 = JSONObject(jsonStr)
                    // Code "0" leads to the "sent" toast; any other code shows the server's msg.
                    if (jsonObject2.getString("code") == "0") {
                        val obtain = Message()
                        obtain.what = 1
                        handler.sendMessage(obtain)
                    } else {
                        message = jsonObject2.getString("msg")
                        val obtain = Message()
                        obtain.what = 2
                        handler.sendMessage(obtain)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val obtain = Message()
                obtain.what = 2
                handler.sendMessage(obtain)
            }
        })
    }

    //验证码登录
    private fun login() {
        DialogUtils.showLoadingDialog(this)
        val url: String = NetConst.YZMDL
        val jsonObject = JSONObject()
        try {
            jsonObject.put("phone", edit_phone.text.toString())
            jsonObject.put("code", edit_code.text.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val json = jsonObject.toString()
        println("===>>登录url：$url")
        Okhttp3Utils.getInstance().doPostJson(url, json, object : Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response) {
                val jsonStr = response.body!!.string()
                try {
                    val jsonObject2 = JSONObject(jsonStr)
                    if (jsonObject2.getString("code") == "0") {
                        // getString turns data into text whether it arrives as a nested object or
                        // as a JSON string, and that text is then parsed again to read the token.
                        val jsonObject1 = JSONObject(jsonObject2.getString("data"))
                        token = jsonObject1.getString("token")
                        val obtain = Message()
                        obtain.what = 3
                        handler.sendMessage(obtain)
                    } else {
                        message = jsonObject2.getString("msg")
                        val obtain = Message()
                        obtain.what = 2
                        handler.sendMessage(obtain)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val obtain = Message()
                obtain.what = 2
                handler.sendMessage(obtain)
            }
        })
    }

    /**
     * Runs on the main thread. Code 1 means the code was sent, 2 shows the error text, and 3 means
     * login succeeded.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast("验证码已发送")
                }
                2 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }
                3 -> {
                    DialogUtils.hideLoadingDialog()
                    // The token is saved before the event is posted and before the screen closes.
                    SpUtil.put("token", token)
                    EventBus.getDefault().post(PhoneLogonEventBus1("1"))
                    finish()
                }
            }
        }
    }
}
