/*
 * Shows an about screen with the app version, links to the user and privacy agreement pages, and
 * an on-demand version check. Tapping the version row calls getVersion, which opens a loading
 * dialog and sends a request. The network callback parses the JSON, stores its result in bean or
 * message, and posts a what code to handler. handler closes the loading dialog and then does one
 * of three things: builds versionbean and calls VersionData, shows a toast, or calls MyApplication
 * init. bean and message are shared between the callback and handler, so each is written before
 * its message is sent.
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.javabean.AboutUsBean
import com.quaratra.hbdigital.javabean.VersionUpgradeBean
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.GetInfoUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils
import com.quaratra.hbdigital.utils.UpdateappUtilDialog

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONException
import org.json.JSONObject

class AboutUs : BaseActivity(), View.OnClickListener {
    private lateinit var imag_fh: ImageView
    private lateinit var text_title: TextView
    private lateinit var text_bb: TextView
    private lateinit var relative_bb: RelativeLayout
    private lateinit var text_size: TextView
    private lateinit var relative_yhxy: RelativeLayout
    private lateinit var relative_ysxy: RelativeLayout
    /**
     * Assigned only in handler case 1, so calling VersionData before a successful check would
     * throw UninitializedPropertyAccessException.
     */
    lateinit var versionbean: VersionUpgradeBean
    private lateinit var bean: AboutUsBean
    /**
     * Set just before every what=2 message so the toast in handler has text to show.
     */
    private lateinit var message: String

    public override fun getContentViewId(): Int {
        return R.layout.aboutus
    }

    public override fun initView(savedInstanceState: Bundle?) {
        imag_fh = findViewById(R.id.imag_fh)
        text_title = findViewById(R.id.text_title)
        text_title.setText("关于我们")
        text_bb = findViewById(R.id.text_bb)
        text_bb.setText("当前版本:" + MyApplication.Companion.versionname)
        relative_bb = findViewById(R.id.relative_bb)
        text_size = findViewById(R.id.text_size)
        // Shows the same version name as text_bb, here with a V prefix instead of the label.
        text_size.setText("V" + MyApplication.Companion.versionname)
        relative_yhxy = findViewById(R.id.relative_yhxy)
        relative_ysxy = findViewById(R.id.relative_ysxy)
        imag_fh.setOnClickListener(this)
        relative_ysxy.setOnClickListener(this)
        relative_yhxy.setOnClickListener(this)
        relative_bb.setOnClickListener(this)
    }

    public override fun onClick(v: View?) {
        // v is nullable, so id is Int?; a null id matches no branch and the click is ignored.
        val id = v?.getId()
        if (id == R.id.imag_fh) {
            finish()
        } else if (id == R.id.relative_bb) {
            getVersion()
        } else if (id == R.id.relative_yhxy) {
            startActivity(
                Intent(this, WebViewActivity::class.java)
                    .putExtra("title", "用户协议")
                    .putExtra("url", NetConst.YHXY)
            )

        } else if (id == R.id.relative_ysxy) {
            startActivity(
                Intent(this, WebViewActivity::class.java)
                    .putExtra("title", "隐私协议")
                    .putExtra("url", NetConst.YSXY)
            )
        }
    }

    private fun getVersion() {
        DialogUtils.showLoadingDialog(this)
        // The query carries the device brand as appchannel and a fixed Android platform.
        var url_a =
            NetConst.GETVERSION + "?appchannel=" + GetInfoUtils.getDeviceBrand() + "&platform=Android"
        println("====>>获取版本url:$url_a")

        Okhttp3Utils.getInstance().postDataAsynToNet(url_a, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                // Turns backslash-u escape sequences in the body into real characters before the
                // JSON is parsed.
                val str = StringEscapeUtils.unescapeJava(
                    response.body!!.string()
                )   // 中文转义
                println("===>>获取版本返回：$str")
                try {
                    val jsonObject = JSONObject(str)
                    // getString returns the value as text even if the server sends a number, so a
                    // numeric 0 or 100 still matches these string comparisons.
                    if (jsonObject.getString("code").equals("0")) {
                        // The update info is nested as data → appInfo → androidApp, and each level
                        // is read as a string and parsed again.
                        val jsonObject1 = JSONObject(jsonObject.getString("data"))
                        val jsonObject2 = JSONObject(jsonObject1.getString("appInfo"))
                        bean = JsonUtil.parseJsonToBean(
                            jsonObject2.getString("androidApp"),
                            AboutUsBean::class.java
                        )
                        handler.sendMessage(Message().apply {
                            what = 1
                        })
                    } else if (jsonObject.getString("code").equals("100")) {
                        // Code 100 clears the stored token before handler reacts with case 88.
                        SpUtil.put("token", "")
                        handler.sendMessage(Message().also {
                            it.what = 88
                        })
                    } else {
                        message = jsonObject.getString("msg")
                        handler.sendMessage(Message().also {
                            it.what = 2
                        })
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = "数据解析失败"
                    handler.sendMessage(Message().also {
                        it.what = 2
                    })
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                // Network errors go through the same what=2 path as server errors, only with a
                // fixed message.
                message = "网络连接失败"
                handler.sendMessage(Message().also {
                    it.what = 2
                })
            }
        })
    }

    /**
     * The network callback does not run on the main thread, so results are passed here as message
     * codes (1 update info, 2 server or failure message, 88 cleared token). The no-argument
     * Handler binds to the looper of the thread building the activity.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    // Copies the server fields into the shape UpdateappUtilDialog takes; id and
                    // is_must_update are fixed, so this path never marks an update as required.
                    versionbean=VersionUpgradeBean()
                    versionbean.id = 1
                    versionbean.version_name = bean.version
                    versionbean.version_code = bean.versionnum
                    versionbean.content = bean.changeLog
                    versionbean.is_must_update = "0"
                    versionbean.file_url = bean.download
                    // The loading dialog is closed before VersionData, so the update dialog or
                    // toast is not hidden behind it.
                    DialogUtils.hideLoadingDialog()
                    VersionData()
                }
                2 ->{
                    ToastUtils.showToast(message)
                    DialogUtils.hideLoadingDialog()
                }
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    // The 88 case shows no toast; only the loading dialog is closed before init
                    // runs.
                    MyApplication.Companion.init()
                }
            }
        }
    }


    fun VersionData() {
        // If the server reports version code 12 and the installed code is 11, the update dialog
        // opens; if both are 12, only the already-latest toast appears.
        if (versionbean.version_code > MyApplication.Companion.getVersionCode(this)) {
            val dialog = UpdateappUtilDialog()
            dialog.initDialog(this, versionbean)
            dialog.buttonClickEvent(VersionDialogButtonClick(dialog, this))
        } else {
            ToastUtils.showToast("已是最新版本")
        }
    }
}
