package com.quaratra.hbdigital.ui.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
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
import com.quaratra.hbdigital.adapter.MistakesCollectionAdapter
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.eventbus.DelectEventBus
import com.quaratra.hbdigital.eventbus.DelectEventIDBus
import com.quaratra.hbdigital.javabean.CreationRecordBean
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * 错题本
 */
class MistakesCollection : BaseActivity() {
    private lateinit var message: String
    private lateinit var imag_fh: ImageView
    private lateinit var linear_gl: LinearLayout//管理
    private lateinit var imagt: ImageView
    private lateinit var text_gl: TextView
    private lateinit var relat: RelativeLayout//底部删除栏
    private lateinit var delect: RelativeLayout//删除
    private lateinit var linear_zwsj: LinearLayout//暂无数据
    private lateinit var list_view: RecyclerView
    private lateinit var fbrefresh: SmartRefreshLayout
    private lateinit var adapter: MistakesCollectionAdapter
    private lateinit var sxlist: MutableList<CreationRecordBean>
    private var pageNum = 1
    private var isxz = false
    //选中的错题id
    private val qidlist: MutableList<String> = ArrayList()

    override fun getContentViewId(): Int {
        return R.layout.mistakescollection
    }

    override fun initView(savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
        imag_fh = findViewById(R.id.imag_fh)
        linear_gl = findViewById(R.id.linear_gl)
        imagt = findViewById(R.id.imagt)
        text_gl = findViewById(R.id.text_gl)
        relat = findViewById(R.id.relat)
        delect = findViewById(R.id.delect)
        linear_zwsj = findViewById(R.id.linear_zwsj)
        list_view = findViewById(R.id.list_view)
        list_view.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        fbrefresh = findViewById(R.id.fbrefresh)
        fbrefresh.setEnableRefresh(true)
        fbrefresh.setEnableLoadMore(true)
        fbrefresh.setOnRefreshListener {
            pageNum = 1
            rightDatelist()
        }
        fbrefresh.setOnLoadMoreListener {
            pageNum++
            rightDatelist()
        }
        imag_fh.setOnClickListener(this)
        linear_gl.setOnClickListener(this)
        delect.setOnClickListener(this)
        rightDatelist()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    //选中 "1"、取消选中 "2"，url 为错题 qid
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: DelectEventIDBus) {
        if (messageEvent.type == "1") {
            qidlist.add(messageEvent.url)
        } else if (messageEvent.type == "2") {
            qidlist.remove(messageEvent.url)
        }
    }

    //详情页删除了错题，刷新列表
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: DelectEventBus) {
        pageNum = 1
        rightDatelist()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
            R.id.linear_gl -> setGl(!isxz)
            R.id.delect -> {
                if (qidlist.size > 0) {
                    ISWalletTC()
                } else {
                    ToastUtils.showToast("请选择要删除的错题")
                }
            }
        }
    }

    /**
     * 管理（选择）模式开关：进出都清空已选
     */
    private fun setGl(isxz: Boolean) {
        this.isxz = isxz
        qidlist.clear()
        if (isxz) {
            relat.visibility = View.VISIBLE
            imagt.visibility = View.GONE
            text_gl.text = "完成"
            text_gl.setTextColor(Color.parseColor("#629BFA"))
        } else {
            relat.visibility = View.GONE
            imagt.visibility = View.VISIBLE
            text_gl.text = "管理"
            text_gl.setTextColor(Color.parseColor("#444444"))
        }
        if (::adapter.isInitialized) {
            adapter.update(isxz)
        }
    }

    private fun ISWalletTC() {
        val dialog = AlertDialog.Builder(this).create()
        dialog.show()
        dialog.setCancelable(false)
        val inflate: View = View.inflate(this, R.layout.delect_dialog, null)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(inflate)
        dialog.window!!.clearFlags(
            (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        )
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val text_qx = inflate.findViewById<TextView>(R.id.text_qx)
        val text_ok = inflate.findViewById<TextView>(R.id.text_ok)
        text_qx.setOnClickListener { dialog.dismiss() }
        text_ok.setOnClickListener {
            dialog.dismiss()
            rightDatelistsc(qidlist.joinToString(","))
        }
    }

    @SuppressLint("HandlerLeak")
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                //第一页
                1 -> {
                    setGl(false)
                    adapter = MistakesCollectionAdapter(sxlist, this@MistakesCollection)
                    list_view.adapter = adapter
                    if (sxlist.size > 0) {
                        linear_zwsj.visibility = View.GONE
                        fbrefresh.visibility = View.VISIBLE
                    } else {
                        linear_zwsj.visibility = View.VISIBLE
                        fbrefresh.visibility = View.GONE
                    }
                    fbrefresh.finishRefresh()
                    DialogUtils.hideLoadingDialog()
                }

                2 -> {
                    DialogUtils.hideLoadingDialog()
                    fbrefresh.finishRefresh()
                    fbrefresh.finishLoadMore()
                    ToastUtils.showToast(message)
                }

                //加载更多
                3 -> {
                    adapter.setData(sxlist)
                    fbrefresh.finishLoadMore()
                    DialogUtils.hideLoadingDialog()
                }

                //删除成功
                4 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast("删除成功")
                    pageNum = 1
                    rightDatelist()
                }

                88 -> {
                    DialogUtils.hideLoadingDialog()
                    MyApplication.init()
                }
            }
        }
    }

    //错题列表
    private fun rightDatelist() {
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.CTLIST
        println("===>>错题列表url：$url")
        val jsonObjectTemp = JSONObject()
        try {
            jsonObjectTemp.put("token", SpUtil.get("token", ""))
            jsonObjectTemp.put("pagesize", "10")
            jsonObjectTemp.put("pageno", pageNum)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val params = jsonObjectTemp.toString()
        // token 不写入日志
        println("===>>错题列表参数：pageno=$pageNum")
        Okhttp3Utils.getInstance().doPostJson(url, params, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call, response: Response) {
                val result = response.body!!.string()
                try {
                    println("===>>错题列表返回：$result")
                    val jDat = JSONObject(result)
                    if (jDat.getString("code") == "0") {
                        val jObj = JSONObject(jDat.getString("data"))
                        sxlist = JsonUtil.parseJsonToListint(
                            jObj.getString("list"),
                            object : TypeToken<MutableList<CreationRecordBean>>() {}.type
                        )
                        val msg = Message()
                        if (pageNum == 1) msg.what = 1 else msg.what = 3
                        handler.sendMessage(msg)
                    } else if (jDat.getString("code") == "100") {
                        SpUtil.put("token", "")
                        val msg = Message()
                        msg.what = 88
                        handler.sendMessage(msg)
                    } else {
                        message = jDat.getString("msg")
                        val msg = Message()
                        msg.what = 2
                        handler.sendMessage(msg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call, e: IOException) {
                // 加载更多失败，下次仍取这一页
                if (pageNum > 1) pageNum--
                message = "网络连接失败"
                val msg = Message()
                msg.what = 2
                handler.sendMessage(msg)
            }
        })
    }

    //删除错题，qidstr 为逗号分隔的 qid
    private fun rightDatelistsc(qidstr: String) {
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.DELECTCT
        println("===>>删除错题url：$url")
        val jsonObjectTemp = JSONObject()
        try {
            jsonObjectTemp.put("token", SpUtil.get("token", ""))
            jsonObjectTemp.put("qidstr", qidstr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val params = jsonObjectTemp.toString()
        // token 不写入日志
        println("===>>删除错题参数：qidstr=$qidstr")
        Okhttp3Utils.getInstance().doPostJson(url, params, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call, response: Response) {
                val result = response.body!!.string()
                try {
                    println("===>>删除错题返回：$result")
                    val jDat = JSONObject(result)
                    if (jDat.getString("code") == "0") {
                        val msg = Message()
                        msg.what = 4
                        handler.sendMessage(msg)
                    } else if (jDat.getString("code") == "100") {
                        SpUtil.put("token", "")
                        val msg = Message()
                        msg.what = 88
                        handler.sendMessage(msg)
                    } else {
                        message = jDat.getString("msg")
                        val msg = Message()
                        msg.what = 2
                        handler.sendMessage(msg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call, e: IOException) {
                message = "网络连接失败"
                val msg = Message()
                msg.what = 2
                handler.sendMessage(msg)
            }
        })
    }
}
