/*
 * Loads two tool lists from the server and shows them in two grids: a two-column grid for one
 * category and a four-column grid for another. initView starts the first POST, and every network
 * callback hands its result to the main-thread handler as a Message whose what code selects the UI
 * step. Parsed lists and error text are kept in activity fields, and each is written before its
 * message is sent, so the handler reads current values. The second request starts only after the
 * first list is shown, so the calls always run in order: first category, then second.
 */
package com.quaratra.hbdigital.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.adapter.AukthoringRcykAdapter
import com.quaratra.hbdigital.adapter.AuthoringAdapter
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.javabean.HomeListBean
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.SpacesItemDecoration
import com.quaratra.hbdigital.utils.ToastUtils

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

class AuthoringTool : BaseActivity() {
    /**
     * Holds the text the what=2 branch toasts; every path that sends what=2 writes it first.
     */
    private lateinit var message: String
    private lateinit var imag_fh: ImageView
    private lateinit var linear_jl: LinearLayout
    private lateinit var list_view: RecyclerView
    private lateinit var list_view1: RecyclerView
    /**
     * Filled from data.list of the first response before what=1 is posted; sxlist1 is filled the
     * same way by the second request before what=3.
     */
    private lateinit var sxlist: MutableList<HomeListBean>
    private lateinit var sxlist1: MutableList<HomeListBean>
    private var gjlist: List<String>? = null
    private lateinit var adapter: AukthoringRcykAdapter
    private lateinit var gjadapter: AuthoringAdapter

    override fun getContentViewId(): Int {
        return R.layout.authoringtool
    }

    /**
     * Sets up both RecyclerViews and the click targets, then fires the first request; the adapters
     * are only attached later, in the handler.
     */
    override fun initView(savedInstanceState: Bundle?) {
        gjlist = ArrayList()
        imag_fh = findViewById(R.id.imag_fh)
        linear_jl = findViewById(R.id.linear_jl)

        this.list_view = findViewById(R.id.list_view)
        list_view!!.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val layoutManager = GridLayoutManager(this, 2)
        // Adds 20 of spacing around each grid cell; the exact unit depends on
        // SpacesItemDecoration.
        list_view!!.addItemDecoration(SpacesItemDecoration(20))

        // The two-column grid replaces the linear manager set above, so the grid is what the list
        // finally uses.
        list_view!!.layoutManager = layoutManager

        this.list_view1 = findViewById(R.id.list_view1)
        list_view1!!.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val layoutManager1 = GridLayoutManager(this, 4)
        list_view1!!.addItemDecoration(SpacesItemDecoration(20))

        list_view1!!.layoutManager = layoutManager1


        // Both views route clicks to onClick below.
        imag_fh.setOnClickListener(this)
        linear_jl.setOnClickListener(this)
        rightDatelist()

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> {
                finish()
            }

            R.id.linear_jl -> {
                startActivity(Intent(this, CreationRecord::class.java))
            }
        }
    }

    /**
     * Shows a loading dialog, then POSTs a JSON body asking for one category, selected by the
     * cate_type field.
     */
    private fun rightDatelist() {
        DialogUtils.showLoadingDialog(this)
        val url: String = NetConst.GETAPPMODULE
        System.out.println("===>>获取热门工具url：$url")

        val jsonObject = JSONObject()
        try {
            // put can only throw here for a null or non-finite value, so the catch is not expected
            // to run for this constant pair.
            jsonObject.put("cate_type", "remengonju")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val jsonString = jsonObject.toString()
        System.out.println("===>>获取热门工具参数：$jsonString")

        Okhttp3Utils.getInstance().doPostJson(url, jsonString, object : Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response) {
                // The body can be read only once, so it is kept in string and parsed from there.
                val string = response.body!!.string()
                try {
                    System.out.println("===>>获取热门工具返回：$string")
                    val jsonObject1 = JSONObject(string)
                    // org.json's getString turns a number into its text, so both "code":0 and
                    // "code":"0" match.
                    if (jsonObject1.getString("code") == "0") {

                        // getString returns a nested object as JSON text, so data can be either an
                        // object or a string that holds JSON, and both parse here.
                        val jsonObject2 = JSONObject(jsonObject1.getString("data"))
                        sxlist = JsonUtil.parseJsonToListint(
                            jsonObject2.getString("list"),
                            object : TypeToken<List<HomeListBean>>() {}.type
                        )
                        val message = Message()
                        message.what = 1
                        handler.sendMessage(message)
                    } else if (jsonObject1.getString("code") == "100") {
                        SpUtil.put("token", "")
                        val message = Message()
                        message.what = 88
                        handler.sendMessage(message)
                    } else {
                        // This assignment sets the activity's message field; the local declared on
                        // the next line hides the field only from that point on.
                        message = jsonObject1.getString("msg")
                        val message = Message()
                        message.what = 2
                        handler.sendMessage(message)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = "数据解析失败"
                    val message = Message()
                    message.what = 2
                    handler.sendMessage(message)
                }
            }

            // Transport failures also go through what=2, with a fixed network-error text.
            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val message = Message()
                message.what = 2
                handler.sendMessage(message)
            }
        })
    }


    /**
     * The handler is created while the activity is being built, so it is bound to that thread's
     * looper, and every branch touches views safely whatever thread ran the network callback.
     */
    @SuppressLint("HandlerLeak")
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    MyApplication.init()
                }

                // Attaches the first list, closes the dialog, and only then starts the second
                // request, which opens its own dialog. If the first request fails, the second list
                // is never loaded.
                1 -> {
                    adapter = AukthoringRcykAdapter(sxlist, this@AuthoringTool)
                    list_view!!.adapter = adapter
                    DialogUtils.hideLoadingDialog()
                    rightDatelistsy()
                }

                // Shared by both requests for server messages, parse errors and network errors.
                2 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }


                // Last step of the chain: attaches the second list to the four-column grid and
                // closes the dialog.
                3 -> {
                    gjadapter = AuthoringAdapter(sxlist1, this@AuthoringTool)
                    list_view1!!.adapter = gjadapter
                    DialogUtils.hideLoadingDialog()

                }
            }
        }
    }

    /**
     * Same flow as rightDatelist, but it asks for the second category and reports success as
     * what=3, so its result goes into the four-column grid.
     */
    private fun rightDatelistsy() {
        DialogUtils.showLoadingDialog(this)
        val url: String = NetConst.GETAPPMODULE
        System.out.println("===>>获取实用工具url：$url")

        val jsonObject = JSONObject()
        try {
            jsonObject.put("cate_type", "shiyonggonju")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val jsonString = jsonObject.toString()
        System.out.println("===>>获取实用工具参数：$jsonString")

        Okhttp3Utils.getInstance().doPostJson(url, jsonString, object : Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response) {
                val string = response.body!!.string()
                try {
                    System.out.println("===>>获取实用工具返回：$string")
                    val jsonObject1 = JSONObject(string)
                    if (jsonObject1.getString("code") == "0") {

                        val jsonObject2 = JSONObject(jsonObject1.getString("data"))
                        // Written before what=3 is posted, so branch 3 always finds sxlist1 set.
                        sxlist1 = JsonUtil.parseJsonToListint(
                            jsonObject2.getString("list"),
                            object : TypeToken<List<HomeListBean>>() {}.type
                        )


                        val message = Message()
                        message.what = 3
                        handler.sendMessage(message)
                    } else if (jsonObject1.getString("code") == "100") {
                        SpUtil.put("token", "")
                        val message = Message()
                        message.what = 88
                        handler.sendMessage(message)
                    } else {
                        message = jsonObject1.getString("msg")
                        val message = Message()
                        message.what = 2
                        handler.sendMessage(message)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = "数据解析失败"
                    val message = Message()
                    message.what = 2
                    handler.sendMessage(message)
                }
            }

            // Any failure of this second request leaves the four-column grid without an adapter.
            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val message = Message()
                message.what = 2
                handler.sendMessage(message)
            }
        })
    }
}
