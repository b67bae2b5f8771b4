/*
 * Shows the user's conversion records as a paged list with pull-to-refresh and load-more, and
 * opens a chosen record's document in a preview screen. initView starts the document engine,
 * registers for events, wires the list and refresh callbacks, then loads page 1. rightDatelist
 * posts a JSON request; its network callback stores the parsed page or an error text in fields and
 * sends a code to handler, which updates the views on the main thread. An event carrying a
 * document URL triggers download. download reuses a file already saved under the app's external
 * downloads folder, or else fetches it on a worker thread, and then hands the path to the preview
 * screen.
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.adapter.FileConversionAdapter
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.eventbus.DelectEventIDBus
import com.quaratra.hbdigital.javabean.FileConversionBean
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

class FileConversionRecord : BaseActivity() {
    private lateinit var message: String
    private lateinit var clssheader: ClassicsHeader
    private lateinit var classicsfooter: ClassicsFooter
    /**
     * One-based page index. Refresh resets it to 1, and load-more raises it before the request is
     * sent.
     */
    private var pageNum = 1
    private lateinit var list_view: RecyclerView
    private lateinit var adapter: FileConversionAdapter
    private lateinit var linear_zwsj: LinearLayout
    /**
     * Holds only the most recently parsed page. It is written on the network callback and read in
     * handler, so it must be assigned before the message is sent.
     */
    private lateinit var sxlist: MutableList<FileConversionBean>
    private lateinit var fbrefresh: SmartRefreshLayout
    private lateinit var imag_fh: ImageView
    /**
     * Must be set before openExternalFilesDirDocument runs, because that method reads it for the
     * "url" extra. getmessage sets it before calling download, which satisfies this.
     */
    private lateinit var ylurl: String //打印链接路径

    override fun getContentViewId(): Int {
        return R.layout.fileconversionrecord
    }

    override fun initView(savedInstanceState: Bundle?) {
        // A return of 0 is treated as success and enables opening documents through isInit. Any
        // other value leaves isInit false, so every later open attempt shows the
        // engine-not-initialised toast.
        val initResult = TbsFileInterfaceImpl.initEngine(this)
        if (initResult == 0) {
            println("初始化成功--->界面")
            isInit = true
        } else {
            println("初始化失败--->界面")
        }
        // Registration is paired with unregister in onDestroy so the finished activity stops
        // receiving download events.
        EventBus.getDefault().register(this)
        clssheader = ClassicsHeader(this@FileConversionRecord)
        classicsfooter = ClassicsFooter(this@FileConversionRecord)

        imag_fh = findViewById(R.id.imag_fh)
        linear_zwsj = findViewById(R.id.linear_zwsj)
        list_view = findViewById(R.id.list_view)
        list_view.setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, false))
        // An empty list until page 1 loads, so a load-more after a failed page 1 has an adapter.
        adapter = FileConversionAdapter(ArrayList(), this)
        list_view.setAdapter(adapter)
        //显示刷新
        fbrefresh = findViewById(R.id.fbrefresh)
        fbrefresh.setEnableRefresh(true)
        fbrefresh.setEnableLoadMore(true)
        fbrefresh.setOnRefreshListener({
            pageNum = 1
            rightDatelist()
        })
        fbrefresh.setOnLoadMoreListener({
            pageNum++
            rightDatelist()
        })
        imag_fh.setOnClickListener(this)
        rightDatelist()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
    /**
     * PostThread runs this on whichever thread posts the event. download therefore routes its UI
     * work through runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: DelectEventIDBus) {
        ylurl = messageEvent.url
        println("打印链接-->"+ylurl)
        download(messageEvent.url, messageEvent.wyid)
    }

    override fun onClick(v: View?) {
        when (v?.getId()) {
            R.id.imag_fh -> finish()
        }
    }

    /**
     * The handler is built while the activity is constructed, so it handles messages on the main
     * thread. Codes: 1 is page 1 loaded, 3 is a later page loaded, 2 is an error with the text in
     * message, and 88 is an expired token.
     */
    var handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    // An empty first page hides the list and shows the no-data layout instead.
                    if (sxlist.size > 0) {
                        linear_zwsj.setVisibility(View.GONE)
                        fbrefresh.setVisibility(View.VISIBLE)
                        // Page 1 replaces the adapter entirely, so records from earlier pages are
                        // dropped on refresh.
                        adapter = FileConversionAdapter(
                            sxlist,
                            this@FileConversionRecord
                        )
                        list_view.setAdapter(adapter)
                    } else {
                        linear_zwsj.setVisibility(View.VISIBLE)
                        fbrefresh.setVisibility(View.GONE)
                    }
                    fbrefresh.finishRefresh()
                    DialogUtils.hideLoadingDialog()
                }

                2 -> {
                    // A failed load-more asks for the same page again next time.
                    if (pageNum > 1) pageNum--
                    fbrefresh.finishRefresh()
                    fbrefresh.finishLoadMore()
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }

                3 -> {
                    // Later pages go through setData on the existing adapter. For this reason the
                    // adapter is created in initView even if page 1 never succeeds.
                    adapter.setData(sxlist)
                    fbrefresh.finishLoadMore()
                    DialogUtils.hideLoadingDialog()
                }

                // Only the loading dialog is closed here; refresh and load-more are not finished
                // for this code.
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    MyApplication.init()
                }
            }
        }
    }

    private fun rightDatelist() {
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.WDZHLIST
        var logLine =  "===>>转换记录url："+url
        println(logLine)
        val jsonObjectTemp = JSONObject()
        try {
            // The body sends token, pagesize as the string "10", and pageno as a number.
            jsonObjectTemp.put("token", SpUtil.get("token", ""))
            jsonObjectTemp.put("pagesize", "10")
            jsonObjectTemp.put("pageno", pageNum)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        var bodyJson = jsonObjectTemp.toString()
        // 日志中不输出token
        logLine = "===>>转换记录参数：pageno="+pageNum
        println(logLine)
        Okhttp3Utils.getInstance().doPostJson(url, bodyJson, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call, response: Response) {
                // Reads the whole response body as one string. A missing body throws here, outside
                // the JSON catch.
                val str: String = response.body!!.string() //将得到的json串赋值给str
                try {
                    logLine = "===>>转换记录返回："+str
                    println(logLine)
                    var jsonObject = JSONObject(str)
                    // Server code "0" means success. The record array sits in data.list, and data
                    // is itself a JSON string that gets parsed again.
                    if (jsonObject.getString("code") == "0") {
                        var json_object = JSONObject(jsonObject.getString("data"))
                        sxlist = JsonUtil.parseJsonToListint(
                            json_object.getString("list"),
                            object : TypeToken<List<FileConversionBean>>() {}.type
                        )
                        val msg = Message()
                        // The page number decides the message: page 1 replaces the list (1), any
                        // later page goes to setData (3).
                        if (pageNum == 1) msg.what = 1 else msg.what = 3
                        handler.sendMessage(msg)
                    } else if (jsonObject.getString("code") == "100") {
                        // Server code "100" clears the stored token before signalling 88.
                        SpUtil.put("token", "")  //token过期
                        val msg = Message()
                        msg.what = 88
                        handler.sendMessage(msg)
                    } else {
                        message = jsonObject.getString("msg") //这里写了判断接口返回的值
                        val msg = Message()
                        msg.what = 2 //成功为1，失败为2
                        handler.sendMessage(msg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = "数据解析失败"
                    val msg = Message()
                    msg.what = 2
                    handler.sendMessage(msg)
                }
            }

            // Network failures reuse the error path (code 2), so a failed load-more also winds
            // pageNum back.
            override fun failed(call: Call, e: IOException) {
                message = "网络连接失败"
                val msg = Message()
                msg.what = 2
                handler.sendMessage(msg)
            }
        })
    }

    // 地址，名字
    fun download(docUrl: String, endName: String) {
        DialogUtils.showLoadingDialog(this)
        val docPath = "${getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/" + docUrl
        val f = File(docPath)
        // Rejects paths whose canonical form leaves the downloads folder, for example when docUrl
        // contains "..".
        if (!isInsideDir(f, File("${getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}"))) {
            runOnUiThread {
                DialogUtils.hideLoadingDialog()
                ToastUtils.showToast("下载失败")
            }
            return
        }
        // 判断目标文件夹中是否已存在该文件
        if (f.exists()) {
            runOnUiThread {
                DialogUtils.hideLoadingDialog()
                openExternalFilesDirDocument(docPath, endName)
            };
        } else {
            // 文件不存在
            Thread(Runnable {
                try {
                    val url = URL(docUrl)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.doInput = true
                    connection.connect()
                    // 创建所需的文件夹
                    f.parentFile?.mkdirs()
                    // 获取文件流
                    val inputStream = connection.inputStream
                    inputStream.use { input ->
                        // 创建本地输出流
                        FileOutputStream(f).use { fileOut ->
                            val buff = ByteArray(1024)
                            var len: Int
                            // Copies in 1 KB chunks until read returns -1 at end of stream.
                            while ((input.read(buff).also { len = it }) != -1) {
                                fileOut.write(buff, 0, len)
                            }
                            fileOut.flush()
                        }
                    }
                    // 引擎未加载初始化之前无法打开文档
                    runOnUiThread {
                        DialogUtils.hideLoadingDialog()
                        openExternalFilesDirDocument(
                            docPath,
                            endName
                        )
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    // 弹出Toast
                    runOnUiThread {
                        DialogUtils.hideLoadingDialog()
                        ToastUtils.showToast("下载失败")
                        // Removes any partial file; otherwise the exists() check would open it as
                        // cached next time.
                        f.delete()
                    }
                }
            }).start()
        }
    }

    private fun isInsideDir(file: File, dir: File): Boolean {
        return try {
            // The trailing separator makes a sibling such as "Download2/x" fail the check, and
            // makes the folder itself fail too. It also requires the file to sit strictly inside
            // the folder.
            file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    private fun openExternalFilesDirDocument(docPath: String, ext: String) {
        if (isInit) {
            // endName from the event is used as the extension to check, so only types the engine
            // reports as openable reach the preview screen.
            if (TbsFileInterfaceImpl.canOpenFileExt(ext)) {
                val intent = Intent(this, PreviewActivity::class.java)
                    .putExtra("filePath", docPath)
                    .putExtra("fileExt", ext)
                // Passes the local path, the extension and the record's URL to PreviewActivity.
                startActivity(intent.putExtra("url", ylurl))  //打印链接

            } else {
                ToastUtils.showToast("此类型文档暂不支持打开")
            }
        } else {
            Toast.makeText(
                applicationContext,
                "Engine未初始化成功，无法打开文件",
                Toast.LENGTH_SHORT
            ).show()
        }
    }


    /**
     * Stays false until initEngine returns 0 in initView.
     */
    private var isInit = false
}
