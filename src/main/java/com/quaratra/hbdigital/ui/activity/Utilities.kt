/*
 * Shows one form row per parameter of a server template and submits the filled values to start a
 * generation task. On start, rightDatelist posts the intent's template_type and fills listpl with
 * the server's parameter list. Network callbacks only set fields and send a what code to handler,
 * which does all view, dialog and navigation work. Each row writes its input into its bean's srz,
 * and rightDatelistAI later reads every srz. When SpUtil's "isyc" is "true" and "ishy" is not "1",
 * the first generate tap opens FullScreen for result 888, and only a result of "1" lets the next
 * tap submit.
 */
package com.quaratra.hbdigital.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.adapter.UtilitiesAdapter
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.eventbus.UtilitiesEventBus
import com.quaratra.hbdigital.javabean.UtilitiesPlBean
import com.quaratra.hbdigital.javabean.UtilitiesPlBean1
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.SpacesItemDecoration
import com.quaratra.hbdigital.utils.ToastUtils

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class Utilities : BaseActivity() {
    /**
     * Set from the submit response when its code is "0", and passed to AIGeneratedResult as the
     * "taskid" extra.
     */
    private var taskid = ""
    /**
     * Full submit body, token included, which is sent and also forwarded as the "json" extra.
     */
    private var json = ""
    /**
     * Taken from the non-select parameter whose param_name matches the literal in rightDatelistAI;
     * it stays empty if no parameter matches.
     */
    private var cpname = ""
    private var name = ""
    private lateinit var linear_list: LinearLayout
    /**
     * Replaced as a whole when the parameter list loads; the rows built in handler case 1 write
     * back into it by position.
     */
    var listpl: MutableList<UtilitiesPlBean> = mutableListOf()
    private lateinit var imag_fh: ImageView
    private lateinit var imag_sc: ImageView
    /**
     * Every path that sends what 2 assigns this first, so handler case 2 never reads it
     * uninitialized.
     */
    private lateinit var message: String
    private lateinit var linear_hyyc: LinearLayout

    /**
     * Becomes true only when FullScreen returns key_result "1", which lets the next tap submit
     * without another ad; handler case 3 and any other OK result reset it.
     */
    private var istz = false;
    private lateinit var text_sc: TextView
    private lateinit var text_title: TextView
    override fun getContentViewId(): Int {
        return R.layout.utilities;
    }

    /**
     * Registers for EventBus before anything else, so the unregister in onDestroy always has a
     * matching registration. The load runs last because handler case 1 needs linear_list to be
     * bound.
     */
    override fun initView(savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
        imag_fh = findViewById(R.id.imag_fh)
        text_title = findViewById(R.id.text_title)
        // If the extra is missing, toString() on the null value gives the text "null" rather than
        // throwing.
        text_title.text = intent.getStringExtra("template_name").toString()
        imag_sc = findViewById(R.id.imag_sc)
        linear_list = findViewById(R.id.linear_list)
        linear_hyyc = findViewById(R.id.linear_hyyc)
        text_sc = findViewById(R.id.text_sc)
        imag_fh.setOnClickListener(this)
        imag_sc.setOnClickListener(this)

        // The label uses the same flags as onClick, so it matches what a tap will do. For example,
        // isyc "true" and ishy "0" shows linear_hyyc with the ad label, and isyc "false" hides it
        // whatever ishy holds.
        if (SpUtil.get("isyc", "") == "true") {//只要app开启视频广告 首先判断是否是会员，会员的话文案就显示立即生成，不需要播放广告
            if (SpUtil.get("ishy", "") == "1") {
                linear_hyyc.visibility = View.GONE
                text_sc.text = "立即生成"
            } else {
                text_sc.text = "看广告免费生成"
                linear_hyyc.visibility = View.VISIBLE
            }
        } else {
            linear_hyyc.visibility = View.GONE
            text_sc.text = "立即生成"

        }
        rightDatelist()
    }

    /**
     * Pairs with the register call in initView, so a destroyed instance gets no more
     * UtilitiesEventBus posts.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this);
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> {
                finish()
            }

            R.id.imag_sc -> {
                if (SpUtil.get("isyc", "") == "true") {//只要app开启视频广告 首先判断是否是会员，会员的话文案就显示立即生成，不需要播放广告
                    if (SpUtil.get("ishy", "") == "1") {
                        //立即生成
                        rightDatelistAI()
                    } else {
                        // istz is set in onActivityResult once the ad has been watched, so this
                        // tap submits right away.
                        if (istz){
                            rightDatelistAI()
                        }else{//未观看视频时先播放视频广告
                            // Request code 888 is the one onActivityResult checks.
                            startActivityForResult(Intent(this, FullScreen::class.java), 888)
                        }
                    }
                } else {
                    rightDatelistAI()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A canceled result or null data leaves both istz and the label unchanged, so the next tap
        // opens the ad again.
        if (requestCode == 888 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getStringExtra("key_result") == "1") {
                istz = true
                text_sc.text = "立即生成"
            } else {
                // Any key_result other than "1", missing included, shows the vidowtime string and
                // keeps the ad required.
                var string = resources.getString(R.string.vidowtime)
                ToastUtils.showToast(string)
                istz = false
            }
        }
    }

    /**
     * PostThread delivers on whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    @SuppressLint("SuspiciousIndentation")
    fun getmessage(messageEvent: UtilitiesEventBus) {
        // Stores the latest option picked from any select list. rightDatelistAI sends each select
        // row's own pick instead, kept in its parameter's srz (see message 1).
        name =  messageEvent.name
    }

    /** 获取对应模板参数*/
    private fun rightDatelist() {
        // Every outcome of the request ends in what 1, 2 or 88, and each of these hides the dialog
        // again.
        DialogUtils.showLoadingDialog(this@Utilities)
        var url = NetConst.GETMBINFO
        println("===>>获取对应模板配置url：" + url)
        val jsonObject = JSONObject()
        try {
            // Sent as the text "null" if the extra is missing.
            jsonObject.put("template_type", intent.getStringExtra("template_type").toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val parms = jsonObject.toString()
        println("===>>获取对应模板配置参数：" + parms)

        Okhttp3Utils.getInstance().doPostJson(url, parms, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val obj = response.body!!.string();
                try {
                    println("===>>获取对应模板配置返回：" + obj)
                    val rootJson = JSONObject(obj)
                    val code = rootJson.getString("code")
                    // The code is compared as a string: "0" loads the list, "100" clears the
                    // stored token, and any other code shows the server's msg.
                    if (code == "0") {//成功
                        val jsonObject = JSONObject(rootJson.getString("data"))
                        // The paramlist field holds a JSON string that is parsed a second time
                        // into the bean list.
                        listpl = JsonUtil.parseJsonToListint(jsonObject.getString("paramlist"), object : TypeToken<MutableList<UtilitiesPlBean>>() {}.type)
                        var message1 = Message()
                        message1.what = 1
                        handler.sendMessage(message1)
                    } else if (code == "100") {//退出登录
                        SpUtil.put("token", "")
                        var message1 = Message()
                        message1.what = 88
                        handler.sendMessage(message1)
                    } else {//失败
                        message = rootJson.getString("msg").toString()
                        var message1 = Message()
                        message1.what = 2
                        handler.sendMessage(message1)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // org.json getString throws JSONException for a missing key as well, so a
                    // reply without code, data or msg also ends here.
                    message = "数据解析失败"
                    var message1 = Message()
                    message1.what = 2
                    handler.sendMessage(message1)
                }
            }

            // Covers transport errors, where no body is read.
            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                var message1 = Message()
                message1.what = 2
                handler.sendMessage(message1)
            }
        })

    }

    /** 提交AI*/
    private fun rightDatelistAI() {
        DialogUtils.showLoadingDialog(this@Utilities)
        var url = NetConst.GETAI
        println("===>>提交AIurl：" + url)
        val jsonObject = JSONObject()
        try {
            // An empty token is sent if none is stored.
            jsonObject.put("token", SpUtil.get("token", ""))
            jsonObject.put("template_type", intent.getStringExtra("template_type").toString())
            // Each parameter's srz goes under its param_key, whatever its type, and only
            // non-select rows can set cpname. If two parameters share a param_key, put keeps the
            // later one's value; for example, keys a, b, a with srz 1, 2, 3 send a=3, b=2.
            for (i in 0 until listpl.size) {
                if (listpl[i].param_type == "select") {
                    jsonObject.put(listpl[i].param_key, listpl[i].srz)
                } else {
                    if (listpl[i].param_name == "主题") {
                        cpname = listpl[i].srz
                    }
                    jsonObject.put(listpl[i].param_key, listpl[i].srz)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The string is built before the token is removed, so the sent body and the forwarded
        // extra both still hold it.
        json = jsonObject.toString()
        // 日志中不输出token
        jsonObject.remove("token")
        println("===>>提交AI参数：" + jsonObject)

        // The request sends the saved json string, not jsonObject, which no longer has the token.
        Okhttp3Utils.getInstance().doPostJson(url, json, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val obj = response.body!!.string();
                try {
                    println("===>>提交AI返回：" + obj)
                    val rootJson = JSONObject(obj)
                    val code = rootJson.getString("code")
                    if (code == "0") {//成功
                        // The task id is read from the root of the reply, not from a data object
                        // as in the template request.
                        taskid = rootJson.getString("taskid").toString()
                        var message1 = Message()
                        message1.what = 3
                        handler.sendMessage(message1)
                    } else if (code == "100") {//退出登录
                        // Cleared here, before what 88 reaches the handler, so the token is
                        // already gone when MyApplication.init runs.
                        SpUtil.put("token", "")
                        var message1 = Message()
                        message1.what = 88
                        handler.sendMessage(message1)
                    } else {//失败
                        message = rootJson.getString("msg").toString()
                        var message1 = Message()
                        message1.what = 2
                        handler.sendMessage(message1)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = "数据解析失败"
                    var message1 = Message()
                    message1.what = 2
                    handler.sendMessage(message1)
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                var message1 = Message()
                message1.what = 2
                handler.sendMessage(message1)
            }
        })

    }

    /**
     * The network callbacks hand their results to this handler, which does all the view and dialog
     * work. 1 means parameters loaded, 2 means a failure shown from message, 3 means a task
     * was created, and 88 means the token was cleared.
     */
    var handler: Handler = object : Handler() {
        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {//模版参数获取成功
                    // An empty list keeps any rows already shown and only hides the dialog.
                    if (listpl.size > 0) {
                        // Clearing first keeps a second load from adding its rows a second time.
                        linear_list.removeAllViews()
                        for (i in 0 until listpl.size) {
                            // Each row gets its own option list, held by that row's adapter and
                            // observer.
                            var listpl1 = mutableListOf<UtilitiesPlBean1>()
                            val layout = LayoutInflater.from(this@Utilities).inflate(R.layout.utilites_xitem, null) as LinearLayout
                            val textName = layout.findViewById<TextView>(R.id.text_name)
                            val editCpname = layout.findViewById<EditText>(R.id.edit_cpname)
                            val editZs = layout.findViewById<EditText>(R.id.edit_zs)
                            val listzView = layout.findViewById<RecyclerView>(R.id.list_view)

                            textName.text = listpl[i].param_name
                            // The grid set two lines below replaces this linear manager, so
                            // options are laid out three per line; seven options fill lines of 3,
                            // 3 and 1.
                            listzView.layoutManager = LinearLayoutManager(this@Utilities, LinearLayoutManager.VERTICAL, false)
                            val gridLayoutManager = GridLayoutManager(this@Utilities, 3)
                            listzView.addItemDecoration(SpacesItemDecoration(20))
                            listzView.layoutManager = gridLayoutManager

                            // Both watchers are added to every row, but each type shows only one
                            // edit, and the hidden edit never changes, so only the visible one
                            // writes srz.
                            editCpname.addTextChangedListener(object : TextWatcher {
                                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                                    listpl[i].srz = s.toString()
                                }

                                override fun afterTextChanged(s: Editable?) {}
                            })
                            editZs.addTextChangedListener(object : TextWatcher {
                                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                                    listpl[i].srz = s.toString()
                                }

                                override fun afterTextChanged(s: Editable?) {}
                            })
                            // Three cases: "select" shows the option grid, "length" shows editZs,
                            // and any other type shows editCpname.
                            if (listpl[i].param_type == "select") {//分组
                                listpl1.clear()
                                listzView.visibility = View.VISIBLE
                                editZs.visibility = View.GONE
                                editCpname.visibility = View.GONE
                                // With an empty placeolderarr, no option is added and srz keeps
                                // the value parsed from the server.
                                for (j in 0 until listpl[i].placeolderarr.size) {
                                    val utilitiesPlBean1 = UtilitiesPlBean1()
                                    if (j == 0) {
                                        // The first option starts selected, so each select row's
                                        // srz holds a value before any pick is made.
                                        listpl[i].srz = listpl[i].placeolderarr[j]
                                        utilitiesPlBean1.isxz = true
                                    } else {
                                        utilitiesPlBean1.isxz = false
                                    }
                                    utilitiesPlBean1.name = listpl[i].placeolderarr[j]
                                    listpl1.add(utilitiesPlBean1)
                                }
                                listzView.adapter = UtilitiesAdapter(listpl1, this@Utilities)
                                // A pick marks its option in this row's listpl1 and notifies, so
                                // the row keeps its own pick in its parameter's srz.
                                listzView.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                                    override fun onChanged() {
                                        listpl[i].srz = listpl1.first { it.isxz }.name
                                    }
                                })
                            } else if (listpl[i].param_type == "length") {//字数
                                // Only editZs is shown, with the server's placeholder as its hint.
                                listzView.visibility = View.GONE
                                editZs.visibility = View.VISIBLE
                                editCpname.visibility = View.GONE
                                editZs.hint = listpl[i].placeholder
                            } else {
                                // Covers every type other than "select" and "length", using
                                // editCpname.
                                listzView.visibility = View.GONE
                                editZs.visibility = View.GONE
                                editCpname.visibility = View.VISIBLE
                                editCpname.hint = listpl[i].placeholder
                            }
                            // Rows are added in the order of listpl, so row i always edits
                            // listpl[i].
                            linear_list.addView(layout)
                        }
                    }
                    // Hidden after the rows are built, and also when the list is empty.
                    DialogUtils.hideLoadingDialog()
                }
                2 -> {//失败
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }
                3 -> {//成功，提交AI
                    // Resetting here means the next generation from this screen needs a new ad
                    // when ads apply.
                    istz = false//重置广告通知状态
                    DialogUtils.hideLoadingDialog()
                    // The key "name" here is a fixed title, not the name field set by getmessage.
                    startActivity(Intent(this@Utilities, AIGeneratedResult::class.java).putExtra("type", "1").putExtra("cpname", cpname).putExtra("name", "创作结果").putExtra("taskid", taskid).putExtra("json", json))
                    // Finishing removes this form from the back stack, so going back from the
                    // result skips it.
                    finish()
                }
                88 -> {//token过期，需要重新登录
                    DialogUtils.hideLoadingDialog()
                    // The token was already cleared in the callback before this runs.
                    MyApplication.init()
                }
            }
        }
    }
}
