/*
 * Shows a paged grid of presentation templates from the server, filtered by industry, style and
 * colour, and then asks the server to build a presentation from the chosen template. Filter
 * dialogs and template taps report back through EventBus events, which update the filter fields or
 * templateIndexId. Network callbacks and Timer tasks run off the main thread, so they only write
 * fields such as sxlist, message, pptsid, pptStatus and pptUrl and then post a numbered Message.
 * The handler reads those fields on the main thread. After a build request is accepted, the status
 * is polled every three seconds until it reports done or build_failed. A finished file is
 * downloaded into the app's Downloads folder and opened in PreviewActivity.
 */
package com.quaratra.hbdigital.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.adapter.SelectTemplateAdapter
import com.quaratra.hbdigital.adapter.TypeAdapter
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.eventbus.MubanrEventBus
import com.quaratra.hbdigital.eventbus.SelectEventIDBus
import com.quaratra.hbdigital.javabean.PptMubanBean
import com.quaratra.hbdigital.javabean.SelectTemplateBean
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.net.Okhttp3Utils.MyNetCall
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.ClassicsFooter
import com.quaratra.hbdigital.utils.ClassicsHeader
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.SpacesItemDecoration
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
import java.util.Timer
import java.util.TimerTask

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * onClick is the listener for every view below that registers this activity through
 * setOnClickListener(this).
 */
class SelectTemplate:BaseActivity() {
    private lateinit var fbrefresh: SmartRefreshLayout
    private lateinit var imag_fh: ImageView
    private lateinit var relaitve_xyb: RelativeLayout
    private lateinit var text_title: TextView
    private lateinit var linear_zwsj: LinearLayout
    private lateinit var text_style: TextView
    private lateinit var text_color: TextView
    private lateinit var text_type: TextView
    private lateinit var relative_type: RelativeLayout
    private lateinit var relative_style: RelativeLayout
    private lateinit var relative_color: RelativeLayout
    private lateinit var list_view: RecyclerView
    /**
     * Adapter of the filter dialog most recently opened; ISWalletTC replaces it each time a dialog
     * opens.
     */
    private var pptadapter: TypeAdapter?=null

    /**
     * One-based page number sent as pageno. Pull-to-refresh and a filter change reset it to 1,
     * load-more raises it by one, and a failed load-more lowers it again.
     */
    private var pageNum:Int=1
    /**
     * industry, style and color are sent with every list request. Each starts as the name of the
     * first, preselected entry of ppttype, pptstyle or pptcolor, so the first request matches what
     * the dialogs show as selected.
     */
    private var industry="全部"
    private var style="简约"
    private var color="蓝色"
    /**
     * Option lists for the three filter dialogs, filled once in initView; isxz starts true only on
     * the first entry of each list.
     */
    private lateinit var ppttype: MutableList<PptMubanBean>
    private lateinit var pptstyle: MutableList<PptMubanBean>
    private lateinit var pptcolor: MutableList<PptMubanBean>

    //选择模板 id
    private var templateIndexId: String = ""
    /**
     * Build id returned by either generation request and sent with every status poll.
     */
    private var pptsid: String = ""
    /**
     * Last status from a poll: "done" starts the download, "build_failed" stops polling, and any
     * other value schedules another poll.
     */
    private var pptStatus: String = ""
    /**
     * File address from the last poll; download fetches it and PreviewActivity also receives it as
     * the "url" extra.
     */
    private var pptUrl: String = ""
    /**
     * One Timer thread runs the delayed status polls; onDestroy cancels it, which drops any poll
     * still waiting.
     */
    var timer = Timer()

    private var clssheader: ClassicsHeader? =null
    private lateinit var adapter: SelectTemplateAdapter
    /**
     * Holds only the page parsed by the latest list response; the handler reads it after code 1 or
     * 3, and the next response overwrites it.
     */
    private lateinit var sxlist: MutableList<SelectTemplateBean>
    /**
     * Error text written on the network thread just before code 2 is sent; the handler shows it as
     * a toast. Inside the callbacks a local Message also named message shadows this field, so the
     * text has to be assigned before that local is declared.
     */
    private lateinit var message: String
    /**
     * The filter dialog currently open; a filter choice event or the dialog's close icon dismisses
     * it.
     */
    private lateinit var dialogcc: AlertDialog
    private var classicsfooter: ClassicsFooter?=null
    /**
     * True only when the TBS engine initialised, and openExternalFilesDirDocument will not open a
     * file without it.
     */
    private var isInit = false
    override fun getContentViewId(): Int {
        return R.layout.selecttemplate
    }

    /**
     * Registers for EventBus first so filter and template events can arrive, creates the option
     * lists before filling them, sets up the engine and views, and requests page 1 last, once the
     * filters hold their defaults.
     */
    override fun initView(savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
        ppttype= ArrayList()
        pptstyle= ArrayList()
        pptcolor= ArrayList()
        // A result of 0 counts as success; any other value leaves isInit false, so a finished file
        // later gets a toast instead of a preview.
        val initResult = TbsFileInterfaceImpl.initEngine(this)
        if (initResult == 0) {
            isInit = true
            println("初始化成功--->界面")
        } else {
            println("初始化失败--->界面")
        }
        clssheader=ClassicsHeader(this)
        classicsfooter=ClassicsFooter(this)
        imag_fh = findViewById(R.id.imag_fh)
        text_title = findViewById(R.id.text_title)
        text_title.text="选择模板"
        linear_zwsj=findViewById(R.id.linear_zwsj)

        relative_type = findViewById(R.id.relative_type)
        relative_style = findViewById(R.id.relative_style)
        relative_color= findViewById(R.id.relative_color)
        text_style =findViewById(R.id.text_style)
        text_color = findViewById(R.id.text_color)
        text_type = findViewById(R.id.text_type)

        list_view=findViewById(R.id.list_view)
        // The linear manager is replaced a few lines later by the two-column grid, and only the
        // grid takes effect.
        list_view.layoutManager = LinearLayoutManager(this@SelectTemplate, RecyclerView.VERTICAL, false)
        val gridLayoutManager = GridLayoutManager(this@SelectTemplate, 2)
        list_view.addItemDecoration(SpacesItemDecoration(20))//自定义分割线
        list_view.layoutManager = gridLayoutManager
        // An empty list until page 1 loads, so a load-more after a failed page 1 has an adapter.
        adapter = SelectTemplateAdapter(ArrayList(), this@SelectTemplate)
        list_view.adapter = adapter
        fbrefresh = findViewById(R.id.fbrefresh)
        fbrefresh!!.setEnableRefresh(true) //设置可以刷新
        fbrefresh!!.setEnableLoadMore(true) //设置可以加载
        // Refresh resets to page 1 so the response takes handler code 1 and replaces the list;
        // load-more raises the page so the response takes code 3.
        fbrefresh!!.setOnRefreshListener { refreshLayout ->
            pageNum=1
            rightDatelist()
        }
        fbrefresh!!.setOnLoadMoreListener { refreshLayout ->
            pageNum=pageNum+1
            rightDatelist()
        }

        relaitve_xyb = findViewById(R.id.relaitve_xyb)

        imag_fh.setOnClickListener(this)
        relaitve_xyb.setOnClickListener(this)

        relative_type.setOnClickListener(this)
        relative_style.setOnClickListener(this)
        relative_color.setOnClickListener(this)

        //初始化数据
        for (n in 1..13){
            val xtmessage = PptMubanBean()
            when(n){
                1->{
                    xtmessage.isxz=true
                    xtmessage.name="全部"
                }
                2->{
                    xtmessage.isxz=false
                    xtmessage.name="科技互联网"
                }
                3->{
                    xtmessage.isxz=false
                    xtmessage.name="教育培训"
                } 4->{
                xtmessage.isxz=false
                xtmessage.name="政务"
            }
                5->{
                    xtmessage.isxz=false
                    xtmessage.name="学院"
                }
                6->{
                    xtmessage.isxz=false
                    xtmessage.name="电子商务"
                }
                7->{
                    xtmessage.isxz=false
                    xtmessage.name="金融战略"
                }
                8->{
                    xtmessage.isxz=false
                    xtmessage.name="法律"
                }
                9->{
                    xtmessage.isxz=false
                    xtmessage.name="医疗健康"
                }
                10->{
                    xtmessage.isxz=false
                    xtmessage.name="文旅体育"
                }
                11->{
                    xtmessage.isxz=false
                    xtmessage.name="艺术广告"
                }
                12->{
                    xtmessage.isxz=false
                    xtmessage.name="游戏娱乐"
                }
                else->{
                    xtmessage.isxz=false
                    xtmessage.name="人力资源"
                }
            }
            ppttype.add(xtmessage)
        }
        // Nine style choices, the first matching the default style.
        for (n in 1..9){
            val xtmessage = PptMubanBean()
            when(n){
                1->{
                    xtmessage.isxz=true
                    xtmessage.name="简约"
                }
                2->{
                    xtmessage.isxz=false
                    xtmessage.name="卡通"
                }
                3->{
                    xtmessage.isxz=false
                    xtmessage.name="商务"
                } 4->{
                xtmessage.isxz=false
                xtmessage.name="创意"
            }
                5->{
                    xtmessage.isxz=false
                    xtmessage.name="国风"
                }
                6->{
                    xtmessage.isxz=false
                    xtmessage.name="清新"
                }
                7->{
                    xtmessage.isxz=false
                    xtmessage.name="扁平"
                }
                8->{
                    xtmessage.isxz=false
                    xtmessage.name="插画"
                }
                else->{
                    xtmessage.isxz=false
                    xtmessage.name="节日"
                }
            }
            pptstyle.add(xtmessage)
        }
        // Nine colour choices, the first matching the default color.
        for (n in 1..9){
            val xtmessage = PptMubanBean()
            when(n){
                1->{
                    xtmessage.isxz=true
                    xtmessage.name="蓝色"
                }
                2->{
                    xtmessage.isxz=false
                    xtmessage.name="绿色"
                }
                3->{
                    xtmessage.isxz=false
                    xtmessage.name="红色"
                } 4->{
                xtmessage.isxz=false
                xtmessage.name="紫色"
            }
                5->{
                    xtmessage.isxz=false
                    xtmessage.name="黑色"
                }
                6->{
                    xtmessage.isxz=false
                    xtmessage.name="灰色"
                }
                7->{
                    xtmessage.isxz=false
                    xtmessage.name="黄色"
                }
                8->{
                    xtmessage.isxz=false
                    xtmessage.name="粉色"
                }
                else->{
                    xtmessage.isxz=false
                    xtmessage.name="橙色"
                }
            }
            pptcolor.add(xtmessage)
        }
        // First request: page 1 with the default filters.
        rightDatelist()

    }

    /**
     * Unregistering stops events from reaching a finished screen, and cancelling the timer
     * discards any poll still scheduled.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        timer.cancel()
    }

    /**
     * 接收eventBus发送过来的消息
     * @param obj
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(obj:MubanrEventBus) {
        //关闭弹窗
        dialogcc.dismiss()
        // type "1" sets industry, "2" sets style, and any other value sets color; the chosen name
        // also becomes the label of that filter's button.
        if (obj.type=="1"){
            text_type.text=obj. name
            industry=obj. name
        }else if (obj.type=="2"){
            text_style.text=obj. name
            style=obj. name
        }else{
            text_color.text=obj. name
            color=obj.name

        }
        // A new filter starts over at page 1 so the handler replaces the list instead of adding to
        // it.
        pageNum=1
        rightDatelist()
    }
    /**
     * 接收eventBus发送过来的消息
     * @param obj
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(obj:SelectEventIDBus) {
        // A template tap replaces the id that code 1 preselected from the first item; both
        // generation requests send this value.
        templateIndexId=obj.id
    }


    override fun onClick(v: View?) {
        // When v is null no branch matches, so nothing happens.
        when(v?.id){
            R.id.imag_fh->{
                finish()
            }
            R.id.relative_type->{
                ISWalletTC("1")
            }
            R.id.relative_style->{
                ISWalletTC("2")

            }
            R.id.relative_color->{
                ISWalletTC("3")
            }
            R.id.relaitve_xyb->{
                // An extra tztype of "1" builds from the typed topic in "srk"; any other value,
                // including a missing one, builds from the outline in "json" and "dagangsid".
                if (intent.getStringExtra("tztype")=="1"){
                    //输入主题
                    rightDatelistzt()
                }else{
                    //大纲生成
                    rightDatelistdg()
                }
            }

        }
    }

    /**
     * Checks the engine first and then whether it can open this extension. On success it opens
     * PreviewActivity with the local path, extension and pptUrl, then finishes this screen so Back
     * does not come back to it.
     */
    private fun openExternalFilesDirDocument(filePath: String, extName: String) {
        if (isInit) {
            if (TbsFileInterfaceImpl.canOpenFileExt(extName)) {
                startActivity(Intent(this@SelectTemplate, PreviewActivity::class.java).putExtra("filePath", filePath).putExtra("fileExt",extName).putExtra("url",pptUrl))
                finish()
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
     * Shows a loading dialog, then copies the body of a GET on a background thread into fileName
     * under the app-specific Downloads folder. It returns to the main thread to open the file, or
     * to hide the dialog and show a toast when anything throws.
     */
    fun download(docUrl: String, fileName: String,endName:String) {
        DialogUtils.showLoadingDialog(this)
        val filePath =
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + fileName
        Thread {
            try {
                val url = URL(docUrl)
                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.setRequestMethod("GET")
                conn.setDoInput(true)
                conn.connect()
                val file = File(filePath)
                // createNewFile runs only for a missing file; FileOutputStream truncates an
                // existing one, so an earlier download with the same name is overwritten.
                if (!file.exists()) {
                    file.createNewFile()
                }
                // use closes both streams even when the copy throws; the loop copies 1024-byte
                // chunks until read returns -1.
                conn.getInputStream().use { `in` ->
                    FileOutputStream(file).use { out ->
                        val buffer = ByteArray(1024)
                        var len: Int
                        while (`in`.read(buffer).also { len = it } != -1) {
                            out.write(buffer, 0, len)
                        }
                        out.flush()
                    }
                }
                // Opening the preview and hiding the dialog touch the UI, so they are posted to
                // the main thread.
                runOnUiThread {
                    openExternalFilesDirDocument(filePath,endName)
                    DialogUtils.hideLoadingDialog()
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
    /**
     * Posts token, page size, page number and the three filters. Code "0" parses data.list into
     * sxlist and sends 1 for page 1 or 3 for later pages. Code "100" clears the stored token and
     * sends 88. Any other code stores msg and sends 2.
     */
    private fun rightDatelist(){
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.GETPPTMBLIST
        println("===>>获取模板列表url："+url)
        val json= JSONObject()
        try {
            json.put("token", SpUtil.get("token", ""))
            // Page size goes as the text "10", while pageno goes as a number.
            json.put("pagesize", "10")
            json.put("pageno", pageNum)
            json.put("industry", industry)
            json.put("style", style)
            json.put("color", color)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val s = json.toString()
        println("===>>获取模板列表参数："+s)
        Okhttp3Utils.getInstance().doPostJson(url, s, object : MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response) {
                val string = response.body!!.string()
                try {
                    println("===>>获取模板列表返回："+string)
                    val jsonObject=JSONObject(string)
                    // org.json getString also returns a numeric code as text, so 0 and "0" both
                    // match.
                    if (jsonObject.getString("code")=="0"){
                        // data is read as text and parsed again; for a nested object getString
                        // returns its JSON text.
                        val json= JSONObject(jsonObject.getString("data"))
                        sxlist = JsonUtil.parseJsonToListint(
                            json.getString("list"),
                            object : TypeToken<MutableList<SelectTemplateBean?>?>() {}.type
                        )

                        val message = Message()
                        // pageNum is read when the response arrives. After two load-mores it is 3,
                        // so the reply goes through code 3 and is passed to the adapter's setData.
                        if (pageNum==1) {
                            message.what = 1
                        }else{
                            message.what=3
                        }
                        handler!!.sendMessage(message)
                    }else{
                        if (jsonObject.getString("code")=="100"){
                            SpUtil.put("token","")
                            val message = Message()
                            message.what = 88
                            handler!!.sendMessage(message)
                        }else {

                            message = jsonObject.getString("msg")
                            val message = Message()
                            message.what = 2
                            handler!!.sendMessage(message)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                // A failed load-more asks for the same page again next time.
                if (pageNum>1) pageNum=pageNum-1
                message = "网络连接失败"
                val message = Message()
                message.what = 2
                handler!!.sendMessage(message)
            }
        })
    }
    //选择弹窗
    private fun ISWalletTC(type:String) {
        val alertDialog = AlertDialog.Builder(this).create()
        dialogcc=alertDialog
        alertDialog.show()
        // Back and outside taps do not close the dialog; only the close icon or a filter choice
        // event dismisses it.
        alertDialog.setCancelable(false)
        val window = alertDialog.window
        val inflate = View.inflate(this, R.layout.type_ystk, null)

        //window.setContentView()必须在super.show()后才能调用
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A transparent window background lets the inflated layout draw its own background instead
        // of the default dialog frame.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setContentView(inflate)
        val list_viewtk=inflate.findViewById<RecyclerView>(R.id.list_viewtk)
        
        // As on the main list, this linear manager is replaced by the three-column grid right
        // after.
        list_viewtk.layoutManager = LinearLayoutManager(this@SelectTemplate, RecyclerView.VERTICAL, false)
        val gridLayoutManager = GridLayoutManager(this@SelectTemplate, 3)
        list_viewtk.addItemDecoration(SpacesItemDecoration(20))//自定义分割线
        list_viewtk.layoutManager = gridLayoutManager

        val imag_gb=inflate.findViewById<ImageView>(R.id.imag_gb)
        val text_fgtk=inflate.findViewById<TextView>(R.id.text_fgtk)
        if (type=="1"){
            text_fgtk.text="类型选择"
            pptadapter= TypeAdapter(type,ppttype,this@SelectTemplate)
            list_viewtk.adapter=pptadapter
        }else if (type=="2"){
            text_fgtk.text="样式选择"
            pptadapter= TypeAdapter(type,pptstyle,this@SelectTemplate)
            list_viewtk.adapter=pptadapter
        }else{
            text_fgtk.text="颜色选择"
            pptadapter= TypeAdapter(type,pptcolor,this@SelectTemplate)
            list_viewtk.adapter=pptadapter
        }

        imag_gb.setOnClickListener {
            dialogcc.dismiss()
        }
    }
    /**
     * Asks the server to build from an outline: it sends the outline text from the "json" extra,
     * the chosen template and "dagangsid". Code "0" stores pptsid and sends 4, which starts
     * polling; other codes are handled as in rightDatelist.
     */
    private fun rightDatelistdg(){
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.DGSCPPT
        println("===>>大纲生成url："+url)
        val json= JSONObject()
        try {
            json.put("token", SpUtil.get("token", ""))
            // getStringExtra returns null for a missing extra, and toString() on that null gives
            // the text "null" instead of throwing.
            json.put("outline", intent.getStringExtra("json").toString())
            json.put("templateIndexId", templateIndexId)
            json.put("dagangsid", intent.getStringExtra("dagangsid").toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val s = json.toString()
        println("===>>大纲生成参数："+s)
        Okhttp3Utils.getInstance().doPostJson(url, s, object : MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response) {
                val string = response.body!!.string()
                try {
                    println("===>>大纲生成返回："+string)
                    val jsonObject=JSONObject(string)
                    if (jsonObject.getString("code")=="0"){
                        val json= JSONObject(jsonObject.getString("data"))
                        pptsid=json.getString("pptsid")
                        val message = Message()
                        message.what = 4
                        handler!!.sendMessage(message)
                    }else{
                        if (jsonObject.getString("code")=="100"){
                            SpUtil.put("token","")
                            val message = Message()
                            message.what = 88
                            handler!!.sendMessage(message)
                        }else {

                            message = jsonObject.getString("msg")
                            val message = Message()
                            message.what = 2
                            handler!!.sendMessage(message)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val message = Message()
                message.what = 2
                handler!!.sendMessage(message)
            }
        })
    }
    /**
     * Asks the server to build from a typed topic taken from the "srk" extra plus the chosen
     * template; the response handling matches rightDatelistdg, with code 4 leading to the status
     * poll.
     */
    private fun rightDatelistzt() {
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.GETZT
        println("===>>输入主题url："+url)
        val json= JSONObject()
        try {
            json.put("token", SpUtil.get("token", ""))
            json.put("query", intent.getStringExtra("srk").toString())
            json.put("templateIndexId", templateIndexId)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val s = json.toString()
        println("===>>输入主题参数："+s)
        Okhttp3Utils.getInstance().doPostJson(url, s, object : MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response) {
                val string = response.body!!.string()
                try {
                    println("===>>输入主题返回："+string)
                    val jsonObject=JSONObject(string)
                    if (jsonObject.getString("code")=="0"){
                        val json= JSONObject(jsonObject.getString("data"))
                        pptsid=json.getString("pptsid")
                        val message = Message()
                        message.what = 4
                        handler!!.sendMessage(message)
                    }else{
                        if (jsonObject.getString("code")=="100"){
                            SpUtil.put("token","")
                            val message = Message()
                            message.what = 88
                            handler!!.sendMessage(message)
                        }else {

                            message = jsonObject.getString("msg")
                            val message = Message()
                            message.what = 2
                            handler!!.sendMessage(message)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val message = Message()
                message.what = 2
                handler!!.sendMessage(message)
            }
        })
    }
    //查询生成结果
    fun rightDatelistjg() {
        val url = NetConst.GETPPTJG
        println("===>>生成结果url："+url)
        val json= JSONObject()
        try {
            json.put("token", SpUtil.get("token", ""))
            json.put("pptsid", pptsid )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val s = json.toString()
        println("===>>生成结果参数："+s)
        Okhttp3Utils.getInstance().doPostJson(url, s, object : MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response) {
                val string = response.body!!.string()
                println("===>>生成结果返回："+string)
                try {
                    val jsonObject=JSONObject(string)
                    if (jsonObject.getString("code")=="0"){
                        val json= JSONObject(jsonObject.getString("data"))
                        pptStatus= json.getString("pptStatus")
                        // Both values are stored before code 5 is sent, so the handler sees the
                        // status and address from the same reply.
                        pptUrl=json.getString("pptUrl")
                        val message = Message()
                        message.what = 5
                        handler!!.sendMessage(message)
                    }else{
                        if (jsonObject.getString("code")=="100"){
                            SpUtil.put("token","")
                            val message = Message()
                            message.what = 88
                            handler!!.sendMessage(message)
                        }else {

                            message = jsonObject.getString("msg")
                            val message = Message()
                            message.what = 2
                            handler!!.sendMessage(message)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val message = Message()
                message.what = 2
                handler!!.sendMessage(message)
            }
        })
    }
    /**
     * Handler() with no looper binds to the thread that builds the activity, so messages sent from
     * network callback and Timer threads run here on that thread, where views may be touched.
     * Codes: 1 first page, 3 further page, 2 server or network error, 4 generation accepted,
     * 5 status polled, 88 token rejected, 6 only hides the loading dialog.
     */
    var handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // A reply that comes after the screen is gone starts nothing more.
            if (isDestroyed) return
            when (msg.what) {
                1 -> {
                    // A non-empty first page preselects its first template, both as
                    // templateIndexId and as the highlighted item, so the next button works
                    // without a tap. An empty page shows the empty view and hides the list and the
                    // next button.
                    if (sxlist.size>0) {
                        templateIndexId= sxlist[0].templateIndexId
                        sxlist[0].isxz=true
                        linear_zwsj.visibility= View.GONE
                        fbrefresh.visibility= View.VISIBLE
                        relaitve_xyb.visibility= View.VISIBLE
                        // A new adapter replaces the list, which drops any pages loaded earlier.
                        adapter= SelectTemplateAdapter(sxlist,this@SelectTemplate)
                        list_view.adapter=adapter
                    }else{
                        linear_zwsj.visibility= View.VISIBLE
                        fbrefresh.visibility= View.GONE
                        relaitve_xyb.visibility= View.GONE
                    }
                    //停止刷新
                    fbrefresh!!.finishRefresh()
                    DialogUtils.hideLoadingDialog()
                }

                //加载数据
                3 -> {
                    // sxlist holds only the page just fetched.
                    adapter.setData(sxlist)
                    //停止
                    fbrefresh!!.finishLoadMore()
                    DialogUtils.hideLoadingDialog()
                }
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    // Code 88 follows a "100" reply whose stored token was already cleared; only
                    // the dialog and MyApplication.init() run here.
                    MyApplication.init()
                }
                2 -> {
                    // Code 2 can end a refresh, a load-more or a generation request, so both
                    // refresh states are finished along with the dialog.
                    fbrefresh.finishRefresh()
                    fbrefresh.finishLoadMore()
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }

                4->{
                    //生成  调用查看结果
                    DialogUtils.hideLoadingDialog()
                    // Swaps in a fresh loading dialog that stays up for the whole polling loop,
                    // and runs the first poll at once.
                    DialogUtils.showLoadingDialog(this@SelectTemplate)
                    rightDatelistjg()
                }
                5->{
                    // Any status other than done or build_failed schedules another poll 3000 ms
                    // later on the Timer thread. Its reply posts code 5 again, so the loop repeats
                    // every three seconds until one of those two values arrives.
                    if (pptStatus!="done"){
                        if (pptStatus!="build_failed") {
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    rightDatelistjg()
                                }
                            }, 3000) // 延迟时间，单位为毫秒
                        }else{
                            DialogUtils.hideLoadingDialog()
                            ToastUtils.showToast("生成失败")
                        }
                    }else {
                        //下载
                        DialogUtils.hideLoadingDialog()
                        // The file is saved under this fixed name and previewed with the "ppt"
                        // extension.
                        download(pptUrl, "预览.ppt}", "ppt")
                    }
                }
                6->{
                    DialogUtils.hideLoadingDialog()
                }
            }
        }
    }


}
