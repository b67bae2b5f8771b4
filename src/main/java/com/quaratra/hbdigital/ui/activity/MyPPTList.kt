/*
 * Shows the user's generated PPT list page by page, opens a preview of a tapped file, and deletes
 * the items selected in manage mode. rightDatelist and rightDatelistsc send the requests. Their
 * callbacks put the parsed page in hxlst or the error text in message, then send a code to
 * handler, which updates the views. The adapter reports selection and preview taps through
 * EventBus to getmessage, which collects pptsid values in sclist; the delete request joins that
 * list into one string. A preview downloads the file on a worker thread and opens PreviewActivity
 * only if the reader engine started and accepts the extension.
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.adapter.MyPPTAdapter
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.eventbus.DelectEventIDBus
import com.quaratra.hbdigital.javabean.MyPPTBean
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.tencent.tbs.reader.TbsFileInterfaceImpl

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * 我的PPT：生成过的PPT列表，点击预览；管理模式下选中（全选）后删除
 */
class MyPPTList : BaseActivity() {
    private lateinit var imag_fh: ImageView
    private lateinit var text_title: TextView
    private lateinit var linear_gl: LinearLayout
    private lateinit var imagt: ImageView
    private lateinit var text_gl: TextView
    private lateinit var relat: RelativeLayout
    private lateinit var linear_qx: LinearLayout
    private lateinit var imag_xztb: ImageView
    private lateinit var delect: RelativeLayout
    private lateinit var linear_zwsj: LinearLayout
    private lateinit var list_view: RecyclerView
    private lateinit var fbrefresh: SmartRefreshLayout
    /**
     * Stays null until the first page arrives, so the adapter calls made before that, written with
     * ?., do nothing.
     */
    private var adapter: MyPPTAdapter? = null

    //当前页数据
    private lateinit var hxlst: MutableList<MyPPTBean>
    //已加载的全部数据（适配器持有）
    private var pptlist: MutableList<MyPPTBean> = ArrayList()
    //选中的pptsid
    private var sclist: MutableList<String> = ArrayList()
    /**
     * Sent as pageno. Refresh resets it to 1, load more raises it before the request, and a failed
     * load more lowers it again.
     */
    private var pageNum = 1
    /**
     * Whether manage (selection) mode is on; setGl passes it to the adapter's update.
     */
    private var isxz = false
    /**
     * State of the select-all toggle, which also picks the select-all icon.
     */
    private var isqx = false
    /**
     * True only when initEngine returned 0; otherwise every preview ends in the unsupported-type
     * toast.
     */
    private var isInit = false
    /**
     * Written by a callback before it sends code 2, and shown by that branch of handler.
     */
    private lateinit var message: String

    override fun getContentViewId(): Int = R.layout.mypptlist

    override fun initView(savedInstanceState: Bundle?) {
        // Registered here and unregistered in onDestroy, so getmessage stops receiving adapter
        // events once the activity is gone.
        EventBus.getDefault().register(this)
        if (TbsFileInterfaceImpl.initEngine(this) == 0) {
            isInit = true
        }
        imag_fh = findViewById(R.id.imag_fh)
        text_title = findViewById(R.id.text_title)
        text_title.text = "我的PPT"
        linear_gl = findViewById(R.id.linear_gl)
        imagt = findViewById(R.id.imagt)
        text_gl = findViewById(R.id.text_gl)
        relat = findViewById(R.id.relat)
        linear_qx = findViewById(R.id.linear_qx)
        imag_xztb = findViewById(R.id.imag_xztb)
        delect = findViewById(R.id.delect)
        linear_zwsj = findViewById(R.id.linear_zwsj)
        list_view = findViewById(R.id.list_view)
        list_view.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        fbrefresh = findViewById(R.id.fbrefresh)
        fbrefresh.setEnableRefresh(true)
        fbrefresh.setEnableLoadMore(true)
        // Resetting to page 1 makes the reply take handler code 1, which rebuilds the adapter
        // instead of appending.
        fbrefresh.setOnRefreshListener {
            pageNum = 1
            rightDatelist()
        }
        // Incremented before the request. For example, after page 2 has loaded, pageNum becomes 3
        // and the reply takes handler code 3.
        fbrefresh.setOnLoadMoreListener {
            pageNum++
            rightDatelist()
        }
        imag_fh.setOnClickListener(this)
        linear_gl.setOnClickListener(this)
        linear_qx.setOnClickListener(this)
        delect.setOnClickListener(this)
        rightDatelist()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * type "1" 选中、"2" 取消选中（url 为 pptsid），"3" 预览（wyid 为 pptsid，url 为文件）
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(obj: DelectEventIDBus) {
        when (obj.type) {
            "1" -> {
                // The contains check keeps duplicates out, so one pptsid is never sent twice in
                // the delete string.
                if (!sclist.contains(obj.url)) {
                    sclist.add(obj.url)
                }
            }
            "2" -> {
                sclist.remove(obj.url)
            }
            else -> {
                // Any other type downloads and previews. The name and extension are cut from the
                // URL: ".../files/plan.pptx" gives "plan.pptx" and "pptx". With no '/' or '.',
                // substringAfterLast returns the whole URL.
                download(obj.url, obj.url.substringAfterLast('/'), obj.url.substringAfterLast('.'))
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> {
                finish()
            }
            R.id.linear_gl -> {
                // Toggles manage mode; setGl clears the selection in both directions.
                setGl(!isxz)
            }
            R.id.linear_qx -> {
                // sclist is rebuilt from scratch. When the toggle turns on, it holds the pptsid of
                // every loaded item; when it turns off, it stays empty. Each item's isxz is set to
                // match, so the adapter draws the same state.
                isqx = !isqx
                imag_xztb.setImageResource(if (isqx) R.mipmap.ico_pptxz else R.mipmap.ico_pptwxz)
                sclist.clear()
                for (i in pptlist.indices) {
                    pptlist[i].isxz = isqx
                    if (isqx) {
                        sclist.add(pptlist[i].pptsid)
                    }
                }
                adapter?.notifyDataSetChanged()
            }
            R.id.delect -> {
                // An empty selection stops here, before any request or loading dialog.
                if (sclist.size == 0) {
                    ToastUtils.showToast("请选择要删除的PPT")
                    return
                }
                rightDatelistsc()
            }
        }
    }

    /**
     * 切换管理模式，两种切换都清空选中
     */
    private fun setGl(gl: Boolean) {
        // The select-all state and its icon are reset as well, so a mode change never carries an
        // old selection into the new mode.
        isxz = gl
        isqx = false
        sclist.clear()
        imag_xztb.setImageResource(R.mipmap.ico_pptwxz)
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
        // Before the first page arrives the adapter is null, and only the bottom bar and header
        // change.
        adapter?.update(isxz)
    }

    /**
     * A Handler built without a Looper uses the creating thread's looper, here the main thread, so
     * every branch can touch views. Codes: 1 first page, 3 next page, 4 deleted, 2 error text, 88
     * after server code "100".
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                //第一页
                1 -> {
                    // Page 1 replaces the list wholesale, so pptlist, hxlst and the new adapter
                    // all refer to the same list object.
                    pptlist = hxlst
                    // An empty first page shows the no-data layout and hides the refresh layout.
                    if (hxlst.size > 0) {
                        linear_zwsj.visibility = View.GONE
                        fbrefresh.visibility = View.VISIBLE
                    } else {
                        linear_zwsj.visibility = View.VISIBLE
                        fbrefresh.visibility = View.GONE
                    }
                    adapter = MyPPTAdapter(pptlist, this@MyPPTList)
                    list_view.adapter = adapter
                    // Keeps the current mode but clears the selection, because the old selected
                    // ids may be missing from the reloaded list.
                    setGl(isxz)
                    fbrefresh.finishRefresh()
                    DialogUtils.hideLoadingDialog()
                }
                //加载更多
                3 -> {
                    // Later pages go to the adapter through setData; pptlist is not reassigned
                    // here.
                    adapter?.setData(hxlst)
                    fbrefresh.finishLoadMore()
                    DialogUtils.hideLoadingDialog()
                }
                //删除成功
                4 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast("删除成功")
                    // After a delete, the screen leaves manage mode and reloads from page 1.
                    setGl(false)
                    pageNum = 1
                    rightDatelist()
                }
                2 -> {
                    DialogUtils.hideLoadingDialog()
                    // Both finish calls run because the failed request may have been either a
                    // refresh or a load more.
                    fbrefresh.finishRefresh()
                    fbrefresh.finishLoadMore()
                    ToastUtils.showToast(message)
                }
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    // Reached after a server code "100", once the stored token has already been
                    // cleared.
                    MyApplication.init()
                }
            }
        }
    }

    //我的PPT列表
    private fun rightDatelist() {
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.MYPPTLIST
        println("===>>我的PPT url：$url")
        val json = JSONObject()
        try {
            // The token comes from SpUtil with "" as the default. pagesize is the string "10", and
            // pageno is sent as a number.
            json.put("token", SpUtil.get("token", ""))
            json.put("pagesize", "10")
            json.put("pageno", pageNum)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Okhttp3Utils.getInstance().doPostJson(url, json.toString(), object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val string = response.body!!.string()
                try {
                    println("===>>我的PPT返回：$string")
                    val jsonObject = JSONObject(string)
                    if (jsonObject.getString("code") == "0") {
                        val data = JSONObject(jsonObject.getString("data"))
                        hxlst = JsonUtil.parseJsonToListint(
                            data.getString("list"),
                            object : TypeToken<MutableList<MyPPTBean>>() {}.type
                        )
                        val m = Message()
                        // The page number picks the branch: page 1 gives code 1 (rebuild), any
                        // later page gives code 3 (append).
                        m.what = if (pageNum == 1) 1 else 3
                        handler.sendMessage(m)
                    } else if (jsonObject.getString("code") == "100") {
                        // Server code "100" clears the stored token before handler code 88 runs.
                        SpUtil.put("token", "")
                        val m = Message()
                        m.what = 88
                        handler.sendMessage(m)
                    } else {
                        message = jsonObject.getString("msg")
                        val m = Message()
                        m.what = 2
                        handler.sendMessage(m)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                // 加载更多失败，下次仍取这一页
                if (pageNum > 1) pageNum--
                message = "网络连接失败"
                val m = Message()
                m.what = 2
                handler.sendMessage(m)
            }
        })
    }

    //删除选中的PPT
    private fun rightDatelistsc() {
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.DELECTPPT
        println("===>>删除PPT url：$url")
        val json = JSONObject()
        try {
            json.put("token", SpUtil.get("token", ""))
            // The selected ids are joined with commas, for example ["a1","b2"] becomes "a1,b2".
            json.put("pptsidstr", sclist.joinToString(","))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Okhttp3Utils.getInstance().doPostJson(url, json.toString(), object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val string = response.body!!.string()
                try {
                    println("===>>删除PPT返回：$string")
                    val jsonObject = JSONObject(string)
                    if (jsonObject.getString("code") == "0") {
                        val m = Message()
                        m.what = 4
                        handler.sendMessage(m)
                    } else if (jsonObject.getString("code") == "100") {
                        SpUtil.put("token", "")
                        val m = Message()
                        m.what = 88
                        handler.sendMessage(m)
                    } else {
                        message = jsonObject.getString("msg")
                        val m = Message()
                        m.what = 2
                        handler.sendMessage(m)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val m = Message()
                m.what = 2
                handler.sendMessage(m)
            }
        })
    }

    //下载后预览
    private fun download(docUrl: String, fileName: String, endName: String) {
        DialogUtils.showLoadingDialog(this)
        // The file goes to the app's own downloads folder, and FileOutputStream overwrites an
        // earlier file with the same name.
        val filePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + fileName
        // The network read runs on its own thread, and every view change returns through
        // runOnUiThread.
        Thread {
            try {
                val conn = URL(docUrl).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.doInput = true
                conn.connect()
                // use closes both streams even when the copy throws.
                conn.inputStream.use { input ->
                    FileOutputStream(File(filePath)).use { out ->
                        input.copyTo(out)
                    }
                }
                runOnUiThread {
                    DialogUtils.hideLoadingDialog()
                    openExternalFilesDirDocument(filePath, endName, docUrl)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast("下载失败")
                }
            }
        }.start()
    }

    private fun openExternalFilesDirDocument(filePath: String, extName: String, url: String) {
        // Both checks must pass: the engine must have started, and canOpenFileExt must accept the
        // extension, for example "pptx".
        if (isInit && TbsFileInterfaceImpl.canOpenFileExt(extName)) {
            startActivity(Intent(this, PreviewActivity::class.java).putExtra("filePath", filePath).putExtra("fileExt", extName).putExtra("url", url))
        } else {
            ToastUtils.showToast("此类型文档暂不支持打开")
        }
    }
}
