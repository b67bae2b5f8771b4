/*
 * Lets the user pick a document, uploads it, submits a server-side conversion and shows the
 * result. The "type" extra picks the mode: "1" converts a PDF to an Office format, "2" converts an
 * Office file to PDF, and any other value converts a PDF to images. A missing extra counts as
 * another value. Data moves from the picker, through a cache copy, rightDatelist (fileurl),
 * rightDatelistyzm (convertTaskId) and rightDatelistjg polling (zhlist), and ends in download and
 * preview or GenerateResults. Network callbacks only set fields and post codes to handler, which
 * runs each next step on the main thread. istz gates the advertisement step that may be required
 * before each submit.
 */
package com.quaratra.hbdigital.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.adapter.TypePDFAdapter
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.eventbus.AiVideorEventBus
import com.quaratra.hbdigital.javabean.TypePdfBean
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.SpacesItemDecoration
import com.quaratra.hbdigital.utils.ToastUtils
import com.tencent.tbs.reader.TbsFileInterfaceImpl

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class ConvertPDFDocument : BaseActivity() {
    /**
     * Request code for the document picker. It is kept apart from 888, which onActivityResult uses
     * for the advertisement screen.
     */
    private var REQUEST_CODE_SELECT_FILE = 123
    /**
     * Target format read from the gstype extra. It is shown in text_type in mode "1" only.
     */
    private var gstype = ""
    /**
     * Server address of the uploaded file. rightDatelist sets it on code "0", rightDatelistyzm
     * sends it as fileUrl, and each successful copy of a new pick clears it.
     */
    private var fileurl = ""
    /**
     * Path of the cached copy of the picked document. It stays empty until a copy succeeds, and
     * the convert button stops with a toast while it is empty.
     */
    private var filePath = ""
    /**
     * Task id from a successful submit, sent back unchanged by every poll in rightDatelistjg.
     */
    private var convertTaskId = ""
    private lateinit var text_title: TextView
    private lateinit var linear_pdf: LinearLayout
    private lateinit var relaitve_xyb: RelativeLayout
    private lateinit var linear_hyyc: LinearLayout
    private lateinit var imag_fh: ImageView
    private lateinit var text_sc: TextView
    private lateinit var text_sm: TextView
    private lateinit var text_name: TextView
    private lateinit var text_type: TextView
    /**
     * Result URLs from the last successful poll. It stays empty until a poll returns code "200".
     */
    private lateinit var zhlist: MutableList<String>
    /**
     * Text shown by handler code 2. Each callback assigns this field first and then declares a
     * local Message with the same name, which shadows the field for the rest of that block.
     */
    private lateinit var message: String
    /**
     * Format picker dialog. Only ISWalletTC assigns it, and getmessage or the close icon dismisses
     * it.
     */
    private lateinit var dialogcc: AlertDialog
    private lateinit var linear_type: LinearLayout
    private lateinit var imag_type: ImageView
    private lateinit var imag_jt: ImageView
    private var adapter: TypePDFAdapter? = null
    /**
     * Format options backing the picker dialog, filled once in initView.
     */
    private lateinit var sxlist: MutableList<TypePdfBean>
    /**
     * Becomes true when the advertisement screen returns key_result "1". It lets one submit skip
     * the advertisement and is reset when the server accepts a task.
     */
    private var istz: Boolean = false

    override fun getContentViewId(): Int {
        return R.layout.convertpdfdocument
    }

    /**
     * Becomes true only when TbsFileInterfaceImpl.initEngine returns 0.
     * openExternalFilesDirDocument refuses to preview without it.
     */
    private var isInit = false

    override fun initView(savedInstanceState: Bundle?) {
        // The engine starts first, so isInit is settled long before any result is downloaded for
        // preview.
        val initResult = TbsFileInterfaceImpl.initEngine(this)
        if (initResult == 0) {
            println("初始化成功--->界面")
            isInit = true
        } else {
            println("初始化失败--->界面")
        }
        zhlist = ArrayList()
        // Registered here and unregistered in onDestroy. getmessage receives the chosen format
        // through this registration.
        EventBus.getDefault().register(this)
        sxlist = ArrayList()
        imag_fh = findViewById(R.id.imag_fh)
        text_title = findViewById(R.id.text_title)
        relaitve_xyb = findViewById(R.id.relaitve_xyb)
        linear_pdf = findViewById(R.id.linear_pdf)
        text_sc = findViewById(R.id.text_sc)
        linear_hyyc = findViewById(R.id.linear_hyyc)
        text_sm = findViewById(R.id.text_sm)
        text_name = findViewById(R.id.text_name)
        imag_type = findViewById(R.id.imag_type)
        text_type = findViewById(R.id.text_type)
        imag_jt = findViewById(R.id.imag_jt)
        linear_type = findViewById(R.id.linear_type)
        // toString() turns a missing extra into the text "null", so that case falls to the else
        // branch just like "3".
        when (intent.getStringExtra("type").toString()) {
            "1" -> {
                text_title.text = "PDF转文档"
                // Only this mode wires the format row, so only PDF-to-document conversions can
                // open the picker dialog.
                linear_type.setOnClickListener(this)
                // A missing gstype extra becomes the text "null". That text is what submit sends
                // as type unless the user picks a format.
                gstype = intent.getStringExtra("gstype").toString()
                text_type.text = gstype
                imag_jt.visibility = View.VISIBLE
            }

            "2" -> {
                text_title.text = "文档转PDF"
                text_type.text = "PDF"
                imag_jt.visibility = View.INVISIBLE
            }

            else -> {
                text_title.text = "文档转图片"
                text_type.text = "图片"
                imag_jt.visibility = View.INVISIBLE
            }
        }

        imag_fh.setOnClickListener(this)
        linear_pdf.setOnClickListener(this)
        relaitve_xyb.setOnClickListener(this)
        //是否隐藏广告
        if (SpUtil.get("isyc", "") == "true") {
            // With isyc "true", the advertisement row shows unless ishy is "1". Any other isyc
            // value hides it. onClick repeats the same two checks to decide whether a submit must
            // pass the advertisement screen first.
            if (SpUtil.get("ishy", "") == "1") {
                linear_hyyc.visibility = View.GONE
                text_sc.text = "一键转换"
            } else {
                text_sc.text = "看广告免费转换"
                linear_hyyc.visibility = View.VISIBLE
            }
        } else {
            linear_hyyc.visibility = View.GONE
            text_sc.text = "一键转换"
        }

        sxlist.clear()

        // Builds six options in a fixed order, docx, doc, pptx, ppt, xlsx and xls. Only docx
        // starts with isxz set.
        for (i in 1..6) {
            val typePdfBean = TypePdfBean()
            when (i) {
                1 -> {
                    typePdfBean.id = "1"
                    typePdfBean.name = "docx"
                    typePdfBean.isxz = true
                }

                2 -> {
                    typePdfBean.id = "2"
                    typePdfBean.name = "doc"
                    typePdfBean.isxz = false
                }

                3 -> {
                    typePdfBean.id = "3"
                    typePdfBean.name = "pptx"
                    typePdfBean.isxz = false
                }

                4 -> {
                    typePdfBean.id = "4"
                    typePdfBean.name = "ppt"
                    typePdfBean.isxz = false
                }

                5 -> {
                    typePdfBean.id = "5"
                    typePdfBean.name = "xlsx"
                    typePdfBean.isxz = false
                }

                else -> {
                    typePdfBean.id = "4"
                    typePdfBean.name = "xls"
                    typePdfBean.isxz = false
                }
            }
            sxlist.add(typePdfBean)
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
            R.id.relaitve_xyb -> {
                // A conversion needs a cached copy of a picked file, so without one it stops here
                // with a toast.
                if (filePath == "") {
                    ToastUtils.showToast("请上传文档")
                    return
                }
                // Members (ishy "1") and runs where isyc is not "true" submit at once. Everyone
                // else submits only if istz is already set. Otherwise FullScreen opens with
                // request 888, and the submit needs a later tap.
                if (SpUtil.get("isyc", "") == "true") {
                    if (SpUtil.get("ishy", "") == "1") {
                        rightDatelistyzm()
                    } else {
                        if (istz) {
                            rightDatelistyzm()
                        } else {
                            startActivityForResult(
                                Intent(
                                    this,
                                    FullScreen::class.java
                                ), 888
                            )
                        }
                    }
                } else {
                    rightDatelistyzm()
                }


            }

            R.id.linear_pdf -> {
                // The picker offers only PDFs for types "1" and "3" and the six Office MIME types
                // for type "2". onActivityResult checks the extension again after the pick.
                if (intent.getStringExtra("type").toString() == "1" || intent.getStringExtra("type").toString() == "3") {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        type = "*/*"
                        putExtra(
                            Intent.EXTRA_MIME_TYPES,
                            arrayOf("application/pdf")
                        )
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    startActivityForResult(intent, REQUEST_CODE_SELECT_FILE)
                } else {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        type = "*/*"
                        putExtra(
                            Intent.EXTRA_MIME_TYPES,
                            arrayOf(
                                "application/msword",
                                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                "application/vnd.ms-excel",
                                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                                "application/vnd.ms-powerpoint",
                                "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                            )
                        )
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    startActivityForResult(intent, REQUEST_CODE_SELECT_FILE)
                }

            }

            R.id.linear_type -> {
                // Opens the format picker. This is reachable only in mode "1", the only mode that
                // gives this row a listener.
                ISWalletTC()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // key_result "1" unlocks one submit and resets the button text. Any other result shows the
        // vidowtime string and leaves istz false.
        if (requestCode == 888 && resultCode == Activity.RESULT_OK && data != null) {
            val activity = data.getStringExtra("key_result")
            if (activity == "1") {
                istz = true
                text_sc.text = "一键转换"
            } else {
                val vidowtime = resources.getString(R.string.vidowtime)
                ToastUtils.showToast(vidowtime)
                istz = false
            }
        }
        if (requestCode == REQUEST_CODE_SELECT_FILE && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                val context = this
                // Example: a file reported as application/pdf gives "pdf". With no MIME match, a
                // path ending in "Report.DOCX" gives "docx".
                val extension = getFileExtension(uri, context)
                val isTure: Boolean
                // Allowed extensions are listed without a leading dot, as getFileExtension returns
                // them. A null extension matches none and ends in the toast further down.
                if (intent.getStringExtra("type").toString() == "1" || intent.getStringExtra("type").toString() == "3"){

                    isTure  =listOf("pdf").contains(extension)
                }else{
                    isTure  =listOf("doc", "docx", "xls","xlsx", "ppt", "pptx").contains(extension)
                }
                if (isTure) {

                    // Only picks the icon, because the mode check above has already decided
                    // whether the file is accepted.
                    when (extension) {
                        ".doc", "doc" -> imag_type.setImageResource(R.mipmap.ico_doc)
                        ".pdf", "pdf" -> imag_type.setImageResource(R.mipmap.ico_pdf)
                        ".ppt", "ppt" -> imag_type.setImageResource(R.mipmap.ico_ppt)
                        ".xls", "xls" -> imag_type.setImageResource(R.mipmap.ico_xls)
                        ".docx", "docx" -> imag_type.setImageResource(R.mipmap.ico_docx)
                        ".pptx", "pptx" -> imag_type.setImageResource(R.mipmap.ico_pptx)
                        ".xlsx", "xlsx" -> imag_type.setImageResource(R.mipmap.ico_xlsx)
                    }

                    // The display name comes from the provider and may be null, which leaves
                    // text_name blank.
                    val selectedFile = DocumentFile.fromSingleUri(context, uri)
                    val fileName = selectedFile?.name
                    text_name.text = fileName
                    Log.d(
                        "SelectedFile",
                        "路径: ${uri}, 扩展名: .$extension,文件名：$fileName"
                    )
                    // 创建一个临时文件来存储所选文档
                    val tempFile = File(cacheDir, "temp_image_" + System.currentTimeMillis() + "." + extension)
                    // Copying into cacheDir gives rightDatelist a file path string, which the
                    // content Uri alone does not provide. The timestamp in the name makes every
                    // pick a new file.
                    try {

                        val inputStream: InputStream? = contentResolver.openInputStream(uri)
                        // openInputStream may return null. Throwing sends that case to the catch
                        // below before the temp file has been created.
                        if (inputStream == null) {
                            throw IOException("Failed to open input stream")
                        }
                        val outputStream = FileOutputStream(tempFile)
                        // use closes both streams even if a read or write throws. The copy moves 1
                        // KB chunks until read returns -1.
                        inputStream.use { input ->
                            outputStream.use { output ->
                                val buffer = ByteArray(1024)
                                var length: Int
                                while (input.read(buffer).also { length = it } != -1) {
                                    output.write(buffer, 0, length)
                                }
                            }
                        }

                        // Upload starts only after the copy has fully finished. A failed copy
                        // leaves filePath unchanged. The earlier upload's url goes with it, so a
                        // failed upload never converts the earlier document.
                        filePath = tempFile.absolutePath
                        fileurl = ""
                        println("获取文件路径-->${filePath}")
                        rightDatelist(filePath)

                    } catch (e: IOException) {
                        e.printStackTrace()
                        // Removes a partial copy. filePath and fileurl keep their earlier values
                        // on this path.
                        tempFile.delete() // 删除临时文件
                    }
                } else {
                    if (intent.getStringExtra("type").toString() == "1" || intent.getStringExtra("type").toString() == "3") {
                        ToastUtils.showToast("请选择PDF文档")
                    } else {
                        ToastUtils.showToast("此类文档暂不支持转换")
                    }
                }
            }
        }
    }

    // 获取文件的扩展名
    private fun getFileExtension(uri: Uri, context: Context): String? {
        // 首先尝试根据 MIME 类型获取扩展名
        var extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
            context.contentResolver.getType(uri)
        )
        // 如果没有找到扩展名，则尝试从 URI 中提取
        if (extension == null) {
            // Fallback for providers with no MIME type: the lowercased text after the last dot. A
            // path with no dot returns the whole path, which then fails the allowed list.
            extension = uri.path?.substringAfterLast(".")?.lowercase()
        }

        // May be null when neither the MIME lookup nor the Uri path yields anything.
        return extension
    }

    /**
     * 提交文档转换
     * */
    private fun rightDatelistyzm() {
        // This loading dialog stays up until the handler gets 2 or 88. On code 3 it is replaced by
        // a fresh one for polling.
        DialogUtils.showLoadingDialog(this)
        val convertUrl: String
        // Endpoint by mode: "1" uses PDFZWD, "3" uses WDZIMAG, and every other value, "2"
        // included, uses WDZPDF.
        if (intent.getStringExtra("type").toString() == "1") {
            convertUrl = NetConst.PDFZWD
        } else if (intent.getStringExtra("type").toString() == "3") {
            convertUrl = NetConst.WDZIMAG
        } else {
            convertUrl = NetConst.WDZPDF
        }
        println("===>>文档转换url：$convertUrl")
        val jsonObject = JSONObject()
        try {
            jsonObject.put("token", SpUtil.get("token", ""))
            // fileurl is sent as it stands, including empty when the upload has not finished or
            // did not succeed.
            jsonObject.put("fileUrl", fileurl)
            // Mode "1" adds the target format from text_type and mode "3" fixes imageType to png.
            // Mode "2" sends only token and fileUrl.
            if (intent.getStringExtra("type").toString() == "1") {
                jsonObject.put("type", text_type.text.toString())
            } else if (intent.getStringExtra("type").toString() == "3") {
                jsonObject.put("imageType", "png")
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val convertParam = jsonObject.toString()
        // 日志中不输出 token
        println("===>>文档转换参数：" + JSONObject(convertParam).apply { remove("token") })
        Okhttp3Utils.getInstance().doPostJson(convertUrl,
            convertParam,
            object : Okhttp3Utils.MyNetCall {
                override fun success(call: Call?, response: Response) {
                    // 成功 直接获取响应的数据
                    val json = response.body!!.string()
                    try {
                        println("===>>文档转换返回：$json")
                        val jSONObject = JSONObject(json)
                        // Code "0" carries data as a nested JSON string holding convertTaskId.
                        // Code "100" means the token is invalid and clears it, and any other code
                        // shows msg.
                        if (jSONObject.getString("code") == "0") {
                            val data = JSONObject(jSONObject.getString("data"))
                            convertTaskId = data.getString("convertTaskId")
                            val message = Message()
                            message.what = 3
                            handler.sendMessage(message)
                        } else if (jSONObject.getString("code") == "100") {
                            SpUtil.put("token", "")
                            val message = Message()
                            message.what = 88
                            handler.sendMessage(message)
                        } else {
                            message = jSONObject.getString("msg")
                            val message = Message()
                            message.what = 2
                            handler.sendMessage(message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }

                override fun failed(call: Call?, e: IOException?) {
                    message = "网络连接失败"
                    val message = Message()
                    message.what = 2
                    handler.sendMessage(message)
                }

            })
    }

    /**
     * One timer is shared by every poll. onDestroy cancels it, so no scheduled poll runs after the
     * screen is gone.
     */
    var timer: Timer = Timer()

    /**
     * 文档转换结果
     * */
    private fun rightDatelistjg() {
        val url = NetConst.WDZHJG
        println("===>>文档转换结果url：$url")
        val jsonObject = JSONObject()
        try {
            jsonObject.put("token", SpUtil.get("token", ""))
            jsonObject.put("convertTaskId", convertTaskId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val param = jsonObject.toString()
        // 日志中不输出 token
        println("===>>文档转换结果参数：" + JSONObject(param).apply { remove("token") })
        Okhttp3Utils.getInstance().doPostJson(url, param, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                // 成功 直接获取响应的数据
                val json = response.body!!.string()
                // The result endpoint wraps its JSON object in a quoted string. Example: the body
                // "{\"code\":\"201\"}" loses its escapes and becomes "{"code":"201"}". Cutting the
                // first and last characters then leaves {"code":"201"}.
                val replacedJson = json
                    .replace("\\\"", "\"")
                val finalJson = replacedJson.substring(1, replacedJson.length - 1)

                println("===>>文档转换结果返回：$finalJson")

                try {
                    val jSONObject = JSONObject(finalJson)
                    // Unlike upload and submit, success here is "200", and "201" means the task is
                    // still running.
                    if (jSONObject.getString("code") == "200") {
                        val data = JSONObject(jSONObject.getString("data"))
                        val typeToken = object : TypeToken<List<String>>() {

                        }.type
                        // The result URLs replace zhlist. Types "1" and "2" use only zhlist[0], for
                        // the download and the preview; type "3" shows the whole list.
                        zhlist = JsonUtil.parseJsonToListint(data.getString("urls"), typeToken)
                        val message = Message()
                        message.what = 4
                        handler.sendMessage(message)

                    } else if (jSONObject.getString("code") == "201") {

                        // Code 5 schedules another poll and leaves the loading dialog open.
                        val message = Message()
                        message.what = 5
                        handler.sendMessage(message)

                    } else if (jSONObject.getString("code") == "100") {
                        SpUtil.put("token", "")
                        val message = Message()
                        message.what = 88
                        handler.sendMessage(message)
                    } else {
                        message = jSONObject.getString("msg")
                        val message = Message()
                        message.what = 2
                        handler.sendMessage(message)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val message = Message()
                message.what = 2
                handler.sendMessage(message)
            }
        })
    }

    /**
     * 上传附件
     */
    private fun rightDatelist(url: String) {
        // Uploads the file at the given local path with the stored token. Code "0" stores fileurl
        // and posts 1, which only hides the loading dialog, so the submit still waits for a tap on
        // the convert button.
        DialogUtils.showLoadingDialog(this)
        val addUrl = NetConst.ADDFJ
        println("===>>上传附件url：$addUrl")
        println("===>>上传附件文件url：$url")
        Okhttp3Utils.getInstance()
            .doPostFileImag(addUrl, url, SpUtil.get("token", ""), object : Okhttp3Utils.MyNetCall {
                override fun success(call: Call?, response: Response) {
                    // 成功 直接获取响应的数据
                    val json = response.body!!.string()
                    try {
                        println("===>>上传附件返回：$json")
                        val jSONObject = JSONObject(json)
                        if (jSONObject.getString("code") == "0") {
                            val data = JSONObject(jSONObject.getString("data"))
                            fileurl = data.getString("fileurl")
                            val message = Message()
                            message.what = 1
                            handler.sendMessage(message)
                        } else if (jSONObject.getString("code") == "100") {
                            SpUtil.put("token", "")
                            val message = Message()
                            message.what = 88
                            handler.sendMessage(message)
                        } else {
                            message = jSONObject.getString("msg")
                            val message = Message()
                            message.what = 2
                            handler.sendMessage(message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun failed(call: Call?, e: IOException?) {
                    message = "网络连接失败"
                    val message = Message()
                    message.what = 2
                    handler.sendMessage(message)
                }

            })
    }

    /**
     * Fetches docUrl on a plain thread into the app-specific Downloads directory under fileName,
     * then previews it on the main thread. The name is the same each time, so FileOutputStream
     * overwrites the earlier download. Example: mode "2" with text_type "PDF" writes "预览.PDF" and
     * passes "PDF" as the extension.
     */
    fun download(docUrl: String, fileName: String, endName: String) {
        DialogUtils.showLoadingDialog(this)
        val path = "${getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/$fileName"
        Thread {
            try {
                val url = URL(docUrl)
                val urlConnection = url.openConnection() as HttpURLConnection

                urlConnection.requestMethod = "GET"
                urlConnection.doInput = true
                urlConnection.connect()

                val docFile = File(path)

                if (!docFile.exists())
                    docFile.createNewFile()

                urlConnection.inputStream.use { inputStream ->
                    FileOutputStream(docFile).use { outputStream ->
                        val buffer = ByteArray(1024)
                        var bytesRead: Int
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                        }
                        outputStream.flush()
                    }
                }
                // Both calls run on the main thread. The preview starts before the dialog is
                // hidden.
                runOnUiThread() {
                    openExternalFilesDirDocument(path, endName)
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
     * Needs both a started engine and an extension the engine accepts. If both hold, it hands the
     * local path, the extension and the first result URL to PreviewActivity and closes this
     * screen.
     */
    private fun openExternalFilesDirDocument(filePath: String, extName: String) {
        if (isInit) {
            if (TbsFileInterfaceImpl.canOpenFileExt(extName)) {
                val intent = Intent(this, PreviewActivity::class.java)
                    .putExtra("filePath", filePath)
                    .putExtra("fileExt", extName)
                startActivity(intent.putExtra("url", zhlist[0]))
                finish()
            } else {
                ToastUtils.showToast("此类型文档暂不支持打开")
            }
        } else {
            Toast.makeText(applicationContext, "Engine未初始化成功，无法打开文件", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Network callbacks only post codes here, so all view updates happen on this handler's looper.
     * The codes are: 1 uploaded, 2 server or network error, 3 task submitted, 4 result ready,
     * 5 still converting, 88 token invalid.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // A reply that comes after the screen is gone starts nothing more.
            if (isDestroyed) return
            when (msg.what) {
                1 -> {
                    DialogUtils.hideLoadingDialog()
                }

                2 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }

                3 -> {
                    // Each accepted task spends istz, so the next conversion needs the
                    // advertisement again wherever it applies.
                    istz = false
                    DialogUtils.hideLoadingDialog()
                    // Hiding and then showing swaps the submit dialog for a fresh one that covers
                    // the polling phase.
                    DialogUtils.showLoadingDialog(this@ConvertPDFDocument)
                    rightDatelistjg() //转换结果
                }

                4 -> {
                    DialogUtils.hideLoadingDialog()
                    if (intent.getStringExtra("type")
                            .toString() == "1" || intent.getStringExtra("type").toString() == "2" ){
                        // Types "1" and "2" download and preview the result; type "3" shows the
                        // pictures in GenerateResults.
                        download(zhlist[0], "预览." + text_type. text, text_type. text.toString())
                    } else startActivity(Intent(this@ConvertPDFDocument, GenerateResults::class.java).putStringArrayListExtra("zhlist", ArrayList(zhlist)))
                }

                5 -> {
                    val task = object : TimerTask() {
                        override fun run() {
                            rightDatelistjg() //重新调转换结果接口
                        }
                    }
                    // The next poll runs after 3000 ms on the timer's thread, and its reply comes
                    // back through this handler.
                    timer.schedule(task, 3000);
                }

                88 -> {
                    DialogUtils.hideLoadingDialog()
                    // The callback has already cleared the token, and MyApplication.init() handles
                    // what follows.
                    MyApplication.init()
                }
            }
        }
    }

    /**
     * PostThread delivers the event on whichever thread posts it. The handler sets the format that
     * rightDatelistyzm later sends as type, then closes the picker.
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: AiVideorEventBus) {
        text_type.text = messageEvent.type
        dialogcc.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Cancelling the timer stops pending polls, and unregister pairs with the register in
        // initView.
        timer.cancel()
    }

    private fun ISWalletTC() {

        // Each opening builds a new dialog and a new RecyclerView, so the spacing decoration below
        // is added once per list.
        dialogcc = AlertDialog.Builder(this).create()
        // Sizing and content are applied after show(). setCancelable(false) leaves the close icon
        // and a format choice as the ways to close it.
        dialogcc.show()
        dialogcc.setCancelable(false)
        val window: Window?
        val dialogView = View.inflate(this, R.layout.type_tk, null)
        window = dialogcc.window
        window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // 设置window背景
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // 设置弹出窗体的布局
        dialogcc.setContentView(dialogView)
        val list_view = dialogView.findViewById<RecyclerView>(R.id.list_viewtk)
        val layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        list_view.layoutManager = layoutManager
        // The three-column grid replaces the linear manager set just above.
        val manager = GridLayoutManager(this, 3)
        list_view.addItemDecoration(SpacesItemDecoration(20))
        list_view.layoutManager = manager
        // The adapter gets sxlist itself, so the same six options back every opening of the
        // dialog.
        adapter = TypePDFAdapter(sxlist, this)
        list_view.adapter = adapter
        dialogView.findViewById<ImageView>(R.id.imag_gb).setOnClickListener {
            dialogcc.dismiss()
        }
    }
}
