/*
 * Launch screen that fetches one switch value and then always moves on to HomeActivity.
 * rightDateisyc saves data.isyc under ConstantUtil.ISYC only when the reply code is "0"; in every
 * other case the value saved earlier stays. The success and failure callbacks both send message 1.
 * Handler ignores the message content, opens HomeActivity and finishes.
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.ConstantUtil
import com.quaratra.hbdigital.utils.SpUtil

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * 启动页：取视频广告开关，再进入首页
 */
class startActivity : BaseActivity() {
    override fun getContentViewId(): Int = R.layout.startactivity

    override fun initView(savedInstanceState: Bundle?) {
        rightDateisyc()
    }

    /**
     * This screen has no clickable views, so the click override does nothing.
     */
    override fun onClick(v: View?) {
    }

    //视频广告开关，失败时用已保存的值
    private fun rightDateisyc() {
        val url: String = NetConst.GETISYC
        println("===>>获取视频广告开关url：$url")
        Okhttp3Utils.getInstance().postDataAsynToNet(url, object : Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response) {
                val jsonStr = response.body!!.string()
                try {
                    println("===>>获取视频广告开关返回：$jsonStr")
                    val jsonObject2 = JSONObject(jsonStr)
                    if (jsonObject2.getString("code") == "0") {
                        SpUtil.put(ConstantUtil.ISYC, JSONObject(jsonObject2.getString("data")).getString("isyc"))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Sent outside the try, so a malformed or non-"0" reply still moves on to the home
                // screen.
                handler.sendEmptyMessage(1)
            }

            override fun failed(call: Call?, e: IOException?) {
                handler.sendEmptyMessage(1)
            }
        })
    }

    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            startActivity(Intent(this@startActivity, HomeActivity::class.java))
            finish()
        }
    }
}
