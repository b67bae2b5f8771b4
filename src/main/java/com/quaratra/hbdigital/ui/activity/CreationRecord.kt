/*
 * Shows a user's creation records in a paged list, filtered by a row of category tabs, with a
 * manage mode for selecting and deleting records. initView wires the views and refresh listeners,
 * then loads the categories. When they arrive, handler case 1 builds the tabs, selects the first
 * one and requests page 1 of records. Each of the three POST requests stores its result in a field
 * (cztype, hxlst or message) and sends a numbered Message to handler, which does all the view
 * updates. Tab clicks, pull-to-refresh, load-more and deletion set pageNum and template_type
 * before calling rightDatelistjl, which reads both.
 */
package com.quaratra.hbdigital.ui.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.adapter.CreationRecordAdapter
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.javabean.CreationBean
import com.quaratra.hbdigital.javabean.CreationRecordTypeBean
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.ClassicsFooter
import com.quaratra.hbdigital.utils.ClassicsHeader
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class CreationRecord : BaseActivity() {
    //创作分类
    private lateinit var cztype: MutableList<CreationRecordTypeBean>

    private lateinit var linear_gl: LinearLayout
    private lateinit var imagt: ImageView
    private lateinit var text_gl: TextView
    private lateinit var delect: RelativeLayout
    private lateinit var relat: RelativeLayout
    private lateinit var imag_xztb: ImageView
    /**
     * Select-all state behind the 全选 icon; isall copies it onto every record in alllist.
     */
    private var isqx: Boolean = false
    private lateinit var linear_qx: LinearLayout
    private lateinit var imag_fh: ImageView
    private lateinit var linear_zwsj: LinearLayout
    private lateinit var linear_list: LinearLayout
    /**
     * Page requested by the next rightDatelistjl call; 1 means replace the list (case 3), anything
     * higher means load more (case 4).
     */
    private var pageNum = 1

    //提示信息
    private lateinit var message: String
    private lateinit var list_view: RecyclerView
    /**
     * Manage mode: when true the delete bar is shown, and the flag is passed to the adapter
     * through update.
     */
    private var isxz: Boolean = false
    private lateinit var adapter: CreationRecordAdapter

    /**
     * Created by the activity on its own thread, so every view change requested by the network
     * callbacks runs here, on that thread's looper.
     */
    @SuppressLint("HandlerLeak")
    var handler: Handler = object : Handler() {
        @SuppressLint("NotifyDataSetChanged")
        override fun handleMessage(msg: Message) {
            // 1 = categories loaded, 3 = first page of records, 4 = a later page, 5 = delete
            // succeeded, 2 = error text in message, 88 = server code 100 after the token was
            // cleared.
            when (msg.what) {
                //请求回调
                1 -> {
                    // With no categories, template_type stays at its initial empty value and
                    // records are still requested once.
                    if (cztype.size > 0) {
                        cztype[0].isxz = true
                        template_type = cztype[0].template_type
                    }

                    // setDate must run before rightDatelistjl so the tab row reflects the
                    // template_type the request sends.
                    setDate()
                    rightDatelistjl()
                    DialogUtils.hideLoadingDialog()
                }

                //1刷新数据
                3 -> {
                    // alllist and the new adapter share one list object, so isall and the delete
                    // filter see the same items the adapter shows.
                    alllist = hxlst
                    // The adapter is set for every page 1, empty or not; case 4, the manage toggle
                    // and select-all use it.
                    adapter = CreationRecordAdapter(hxlst, this@CreationRecord)
                    list_view.adapter = adapter
                    adapter.update(isxz)
                    if (hxlst.size > 0) {
                        linear_zwsj.visibility = View.GONE
                        fbrefresh.visibility = View.VISIBLE
                    } else {
                        linear_zwsj.visibility = View.VISIBLE
                        fbrefresh.visibility = View.GONE
                    }
                    fbrefresh.finishRefresh()
                    DialogUtils.hideLoadingDialog()
                }

                //2加载更多数据
                4 -> {
                    // Only a page after the first reaches here, and the adapter set in initView or
                    // case 3 already exists.
                    adapter.setData(hxlst);
                    fbrefresh.finishLoadMore()
                    DialogUtils.hideLoadingDialog()
                }

                //删除成功，重新加载第一页
                5 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                    // Reloads from page 1 under the current template_type, so the list shows the
                    // state after the deletion.
                    pageNum = 1
                    rightDatelistjl()
                }

                //失败提示
                88 -> {
                    //消失弹框
                    DialogUtils.hideLoadingDialog()
                    // Reached after the request callback has already cleared the stored token.
                    MyApplication.init()

                }
                //失败提示
                2 -> {
                    //消失弹框
                    DialogUtils.hideLoadingDialog()
                    // Both are finished because an error can come from a refresh, a load-more or
                    // neither.
                    fbrefresh.finishRefresh()
                    fbrefresh.finishLoadMore()
                    //提示弹框
                    ToastUtils.showToast(message)

                }
            }

        }
    }


    //加载更多的创作记录数据集合
    private lateinit var hxlst: MutableList<CreationBean>

    //已加载的全部创作记录（第一页的集合，加载更多追加在其后）
    private var alllist: MutableList<CreationBean> = mutableListOf()

    /**
     * Category sent with each record request; set from the first category in case 1 and from the
     * clicked tab in setDate.
     */
    private var template_type: String = ""//类型
    private lateinit var fbrefresh: SmartRefreshLayout
    private lateinit var clssheader: ClassicsHeader
    private lateinit var classicsfooter: ClassicsFooter


    override fun getContentViewId(): Int {
        return R.layout.creationrecord
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Initialised here so the field is never read uninitialised before the first record
        // response replaces it.
        hxlst = mutableListOf()
        clssheader = ClassicsHeader(this)
        classicsfooter = ClassicsFooter(this)

        linear_gl = findViewById(R.id.linear_gl)

        imagt = findViewById(R.id.imagt)
        text_gl = findViewById(R.id.text_gl)
        delect = findViewById(R.id.delect)
        relat = findViewById(R.id.relat)
        imag_xztb = findViewById(R.id.imag_xztb)
        linear_qx = findViewById(R.id.linear_qx)
        imag_fh = findViewById(R.id.imag_fh)
        linear_zwsj = findViewById(R.id.linear_zwsj)
        linear_list = findViewById(R.id.linear_list)

        //列表
        this.list_view = findViewById(R.id.list_view)
        // Vertical, not reversed: records run top to bottom in the order the adapter holds them.
        list_view.layoutManager = LinearLayoutManager(this,  RecyclerView.VERTICAL, false)
        // 管理 and 全选 use the adapter before page 1 arrives, or when its call fails; case 3 replaces it.
        adapter = CreationRecordAdapter(alllist, this)


        fbrefresh = findViewById(R.id.fbrefresh)
        fbrefresh.setEnableRefresh(true)
        fbrefresh.setEnableLoadMore(true)
        // Pull-to-refresh restarts paging, so the response is routed to case 3 and replaces the
        // list.
        fbrefresh.setOnRefreshListener {
            pageNum = 1
            rightDatelistjl()
        }

        fbrefresh.setOnLoadMoreListener {
            //分页回话页码增加
            pageNum++
            rightDatelistjl()
        }

        imag_fh.setOnClickListener(this)
        linear_gl.setOnClickListener(this)
        linear_qx.setOnClickListener(this)
        delect.setOnClickListener(this)
        // The record list is not requested here; it waits until the categories arrive in case 1.
        rightDatelist()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> {
                finish()
            }

            R.id.linear_gl -> {
                // Toggling manage mode in either direction resets the select-all flag and its icon
                // to unselected, but leaves each record's isxz flag as it is.
                isqx = false
                imag_xztb.setImageResource(R.mipmap.ico_pptwxz)
                if (isxz) {
                    isxz = false
                    relat.visibility = View.GONE
                    imagt.visibility = View.VISIBLE
                    text_gl.text = "管理"
                    text_gl.setTextColor(Color.parseColor("#444444"))
                } else {
                    isxz = true
                    relat.visibility = View.VISIBLE
                    imagt.visibility = View.GONE
                    text_gl.text = "完成"
                    text_gl.setTextColor(Color.parseColor("#629BFA"))
                }
                // The adapter gets the new mode right away, even before any page has loaded.
                adapter.update(isxz)
            }

            R.id.linear_qx -> {

                if (isqx) {
                    isqx = false
                    imag_xztb.setImageResource(R.mipmap.ico_pptwxz)

                } else {
                    isqx = true
                    imag_xztb.setImageResource(R.mipmap.ico_pptxz)
                }

                // The new state is applied to every loaded record at once.
                isall(isqx)

            }

            R.id.delect -> {
                ISWalletTC()
            }
        }
    }

    fun isall(isqx: Boolean) {
        for (i in alllist.indices) {
            alllist[i].isxz = isqx
        }
        // A full refresh is used because every row's selection may have changed.
        adapter.notifyDataSetChanged()

    }

    fun setDate() {
        // The tab row is rebuilt from scratch on each call, so styling always follows each
        // category's isxz flag.
        linear_list.removeAllViews()
        for (i in cztype.indices) {
            val tabView =
                LayoutInflater.from(this).inflate(R.layout.creationrecord_item1, null) as LinearLayout
            val relative_back = tabView.findViewById(R.id.relative_back) as RelativeLayout
            val imag_back = tabView.findViewById(R.id.imag_back) as ImageView
            val text_name = tabView.findViewById(R.id.text_name) as TextView

            text_name.text = cztype[i].template_name
            if (cztype[i].isxz) {
                imag_back.visibility = View.VISIBLE
                text_name.setTextColor(Color.parseColor("#3979E2"))
            } else {
                imag_back.visibility = View.GONE
                text_name.setTextColor(Color.parseColor("#888888"))
            }
            // Each listener captures the index i of its own tab.
            relative_back.setOnClickListener {

                for (i in cztype.indices) {
                    cztype[i].isxz = false
                }
                // The loop above declares its own i, which goes out of scope after the loop, so
                // this i is the clicked tab's index; for example, clicking the third tab marks
                // cztype[2] and sends its template_type with pageno 1.
                cztype[i].isxz = true
                setDate()
                template_type = cztype[i].template_type
                pageNum = 1
                rightDatelistjl()
            }
            linear_list.addView(tabView)
        }
    }


    private fun ISWalletTC() {
        val dialog = AlertDialog.Builder(this).create()
        // show() comes first so that the custom layout set afterwards replaces the content the
        // AlertDialog puts in its window when shown.
        dialog.show()
        // Only the two buttons in the layout can close the dialog.
        dialog.setCancelable(false)
        val inflate: View = View.inflate(this, R.layout.delect_dialog, null)
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(inflate)
        // Clearing these flags lets the dialog window take focus and receive keyboard input.
        dialog.window!!.clearFlags(
            (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        )
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val text_qx = inflate.findViewById<TextView>(R.id.text_qx)
        val text_ok = inflate.findViewById<TextView>(R.id.text_ok)


        text_qx.setOnClickListener { dialog.dismiss() }
        // Confirming deletes the selected records on the server.
        text_ok.setOnClickListener {
            dialog.dismiss()
            // Selected ids are joined with commas; for example, records with ids 3 and 7 selected
            // give "3,7".
            rightDatelistsc(alllist.filter { it.isxz }.joinToString(",") { it.id })
        }

    }

    //创作分类
    private fun rightDatelist() {
        DialogUtils.showLoadingDialog(this)
        val url: String = NetConst.CZFL
        println("===>>创作分类url：$url")
        val parameters = JSONObject()
        try {
            // The token saved by SpUtil authenticates every request; code 100 in a reply clears
            // it.
            parameters.put("token", SpUtil.get("token", ""))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val p = parameters.toString()
        println("===>>创作分类参数：$p")

        Okhttp3Utils.getInstance()!!.doPostJson(url, p, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                // The body is read exactly once into a string, which the rest of the callback
                // parses.
                val string = response.body!!.string()
                try {
                    println("===>>创作分类返回：$string")
                    val jsonObject = JSONObject(string)
                    if (jsonObject.getString("code") == "0") {
                        // getString returns the text of data whether it is a nested object or a
                        // JSON string, and both parse here.
                        val dataObject = JSONObject(jsonObject.getString("data"))
                        // Stored in the field before the message is sent, so case 1 reads the new
                        // list.
                        cztype = JsonUtil.parseJsonToListint(
                            dataObject.getString("list"),
                            object : TypeToken<MutableList<CreationRecordTypeBean>>() {}.type
                        )

                        val msg: Message = Message()
                        msg.what = 1
                        handler.sendMessage(msg)

                    } else if (jsonObject.getString("code") == "100") {
                        // Code 100 clears the stored token before case 88 runs.
                        SpUtil.put("token", "")
                        //回调主线程UI
                        val msg: Message = Message()
                        msg.what = 88
                        handler.sendMessage(msg)
                    } else {
                        message = jsonObject.getString("msg")
                        //提示框
                        val msg: Message = Message()
                        msg.what = 2
                        handler.sendMessage(msg)
                    }


                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val msg: Message = Message()
                msg.what = 2
                handler.sendMessage(msg)
            }

        })
    }

    //创作记录
    private fun rightDatelistjl() {
        DialogUtils.showLoadingDialog(this)
        val url: String = NetConst.CZJLLIST
        println("===>>创作记录url：$url")
        val parameters = JSONObject()
        try {
            parameters.put("token", SpUtil.get("token", ""))
            // Pages are ten records; for example, the third load sends pageno 3 with pagesize
            // "10".
            parameters.put("pagesize", "10")
            parameters.put("template_type", template_type)
            parameters.put("pageno", pageNum)


        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val p = parameters.toString()
        println("===>>创作记录参数：$p")

        Okhttp3Utils.getInstance()!!.doPostJson(url, p, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val string = response.body!!.string()
                try {
                    println("===>>创作记录返回：$string")
                    val jsonObject = JSONObject(string)
                    if (jsonObject.getString("code") == "0") {
                        val dataObject = JSONObject(jsonObject.getString("data"))
                        hxlst = JsonUtil.parseJsonToListint(
                            dataObject.getString("list"),
                            object : TypeToken<MutableList<CreationBean>>() {}.type
                        )

                        val msg: Message = Message()
                        // pageNum is read here in the callback, so the routing uses its value at
                        // the time the response arrives.
                        if (pageNum == 1) {
                            msg.what = 3
                        } else {
                            msg.what = 4
                        }
                        handler.sendMessage(msg)

                    } else if (jsonObject.getString("code") == "100") {
                        SpUtil.put("token", "")
                        //回调主线程UI
                        val msg: Message = Message()
                        msg.what = 88
                        handler.sendMessage(msg)
                    } else {
                        message = jsonObject.getString("msg")
                        //提示框
                        val msg: Message = Message()
                        msg.what = 2
                        handler.sendMessage(msg)
                    }


                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                // A failed load-more asks for the same page again next time.
                if (pageNum > 1) pageNum--
                message = "网络连接失败"
                val msg: Message = Message()
                msg.what = 2
                handler.sendMessage(msg)
            }

        })
    }

    //删除创作记录，idstr 为逗号分隔的 id
    private fun rightDatelistsc(idstr: String) {
        DialogUtils.showLoadingDialog(this)
        val url: String = NetConst.DELECTCZJL
        println("===>>删除创作记录url：$url")
        val parameters = JSONObject()
        try {
            parameters.put("token", SpUtil.get("token", ""))
            // Comma-separated ids built from the selected records in ISWalletTC.
            parameters.put("idstr", idstr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val p = parameters.toString()
        println("===>>删除创作记录参数：idstr=$idstr")

        Okhttp3Utils.getInstance()!!.doPostJson(url, p, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val string = response.body!!.string()
                try {
                    println("===>>删除创作记录返回：$string")
                    val jsonObject = JSONObject(string)
                    // The server message is stored for every reply code, so case 5 and case 2 can
                    // both show it as a toast.
                    message = jsonObject.getString("msg")
                    val msg: Message = Message()
                    // One Message is created and only its code changes by branch, unlike the two
                    // other requests, which build one per branch.
                    if (jsonObject.getString("code") == "0") {
                        msg.what = 5
                    } else if (jsonObject.getString("code") == "100") {
                        SpUtil.put("token", "")
                        msg.what = 88
                    } else {
                        msg.what = 2
                    }
                    handler.sendMessage(msg)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val msg: Message = Message()
                msg.what = 2
                handler.sendMessage(msg)
            }

        })
    }
}
