/*
 * Collects a report or suggestion (free text plus a contact entry) with attached images and posts
 * it to the server as JSON. Images arrive through a chain of steps. An EventBus event opens the
 * system gallery, and the picked image is read, Base64-encoded and uploaded on its own. The URL
 * the server returns is then appended to listbean, which backs the grid adapter. On submit, the
 * non-empty URLs in listbean are joined with commas and sent with the text fields. Network
 * callbacks write their outcome into the shared fields imgurl or message, then post a code to
 * handler, which hides the loading dialog and does the toast, list and finish work.
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.adapter.ComplaintsAdapter
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.eventbus.MessageEventBus
import com.quaratra.hbdigital.javabean.ComplaintsBean
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.SpacesItemDecoration
import com.quaratra.hbdigital.utils.ToastUtils

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

import okhttp3.Call
import okhttp3.Response

import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONException
import org.json.JSONObject

/*
举报建议
 */
class ReportSuggestions:BaseActivity(){
    private lateinit var edit_content:EditText
    private lateinit var edit_phone:EditText
    private lateinit var text_out:TextView
    private lateinit var imag_fh:ImageView
    private lateinit var text_title:TextView
    private lateinit var list_view:RecyclerView
    /**
     * Backing list for the grid. An entry with an empty url is a placeholder, and initView seeds
     * exactly one, so the grid starts with one cell.
     */
    private lateinit var listbean:MutableList<ComplaintsBean>
    private lateinit var adapter:ComplaintsAdapter
    /**
     * Comma-joined image URLs, reset and rebuilt on every submit tap.
     */
    private var imgs=""
    /**
     * Text for the what=2 toast. Every path that posts code 2 assigns it first, so the lateinit
     * read in handler does not fail.
     */
    private lateinit var message:String
    /**
     * URL returned by the last successful upload, read by handler case 1.
     */
    private var imgurl=""
    override fun getContentViewId(): Int {
      return R.layout.reportsuggestions
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Registered here and unregistered in onDestroy, so getmessage receives picker events only
        // while this screen exists.
        EventBus.getDefault().register(this)
        listbean = mutableListOf()
        var data= ComplaintsBean()
        data.url= ""
        listbean.add(data)
        imag_fh=findViewById(R.id.imag_fh)
        text_title=findViewById(R.id.text_title)
        edit_phone=findViewById(R.id.edit_phone)
        edit_content=findViewById(R.id.edit_content)
        text_out=findViewById(R.id.text_out)

        text_title.text="举报建议"
        list_view=findViewById(R.id.list_view)
        list_view.setLayoutManager(
            LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
            )
        );
        // Three columns. This manager is set after the linear one, so the grid is the layout
        // actually used.
        val layoutManager= GridLayoutManager(this, 3)
        list_view.addItemDecoration(
            SpacesItemDecoration(
                20
            )
        )
        list_view.setLayoutManager(layoutManager)
        adapter= ComplaintsAdapter(listbean,this)
        list_view.adapter=adapter
        imag_fh.setOnClickListener(this)
        text_out.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> {
                finish()
            }
            R.id.text_out -> {
                // Cleared first so URLs from an earlier tap, for example after a failed submit,
                // are not sent twice.
                imgs=""
                // Content is checked before contact, so only the first missing field's toast
                // shows.
                if (edit_content.text.length == 0) {
                    ToastUtils.showToast("请填写宝贵意见")
                } else if (edit_phone.text.length == 0) {
                    ToastUtils.showToast("请填写联系方式")
                }else{
                    // Placeholders are skipped and the rest joined in list order; for ["a","b",""]
                    // imgs becomes "a,b", and with no images it stays empty.
                    for (i in 0 until listbean.size){
                        if(listbean[i].url!=""){
                            if(imgs==""){
                                imgs=listbean[i].url
                            }else{
                                imgs=imgs+","+listbean[i].url
                            }

                        }
                    }
                    rightDatelistjb(imgs)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 888 is the request code used in getmessage, so only results of that gallery pick are
        // handled. A cancelled pick returns a result other than RESULT_OK and is ignored.
        if (requestCode == 888 && resultCode == RESULT_OK && data != null) {
            // 从选择器获得返回地址
            val file: Uri =data.data!!
            // Encoding and upload start at once; the new image only appears in the grid after the
            // server replies.
            convertImageToBase64(file)
        }
    }

    /**
     * Network replies are forwarded here so that dialogs, toasts, list changes and finish() run on
     * the thread that created this Handler. The codes are: 88 means the token was rejected, 1
     * means an image uploaded, 2 shows the server msg or the failure, 3 means the report was
     * accepted.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Code 100 from either request clears the stored token before this runs.
                88-> {
                    DialogUtils.hideLoadingDialog()
                    MyApplication.init()
                }
                1->{
                    DialogUtils.hideLoadingDialog()
                    ImagXs(imgurl)
                }
                2->{
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }
                3->{
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast("提交成功")
                    finish()
                }
                else-> {
                }
            }
        }
    }

    /**
     * Adds an uploaded URL and keeps any placeholder at the end. Traced from the initial [""]: the
     * first upload gives ["a",""] and the second gives ["a","b",""]. With three entries the else
     * branch drops the placeholder, so the third gives ["a","b","c"] and no empty cell remains.
     */
    fun ImagXs(url:String){
        if(listbean.size<3){
            for (i in 0 until listbean.size){
                if(listbean[i].url==""){
                    listbean.removeAt(i)
                }
            }
            var data= ComplaintsBean()
            data.url=url
            listbean.add(data)
            var cc= ComplaintsBean()
            cc.url= ""
            listbean.add(cc)
        }else{
            for (i in 0 until listbean.size){
                if(listbean[i].url==""){
                    listbean.removeAt(i)
                }
            }
            var cc= ComplaintsBean()
            cc.url=url
            listbean.add(cc)
        }
        // Full refresh because entries are both removed and added.
        adapter.notifyDataSetChanged()
    }

    /**
     * Reads the whole content into memory in 1024-byte chunks and encodes it with Base64.DEFAULT,
     * which inserts line breaks into the output. An IOException only prints its stack trace.
     */
    private fun convertImageToBase64(imageUri: Uri) {
        try {
            val inputStream: InputStream? = contentResolver.openInputStream(imageUri)
            val byteArrayOutputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var bytesRead: Int
            while (inputStream!!.read(buffer).also { bytesRead = it } != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead)
            }
            val imageBytes: ByteArray = byteArrayOutputStream.toByteArray()
            val imgs: String = Base64.encodeToString(imageBytes, Base64.DEFAULT)
            rightDatelist(imgs)
            println("打印图片字符${imgs}")
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    /**
     * Uploads one Base64 image together with the stored token to NetConst.UPDATELOGO; the reply
     * decides which handler code is posted.
     */
    private fun rightDatelist(urlcc:String) {
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.UPDATELOGO
        println("===>>上传文件url：" + url)
        val object1 = JSONObject()
        try {
            object1.put("token", SpUtil.get("token",""))
            object1.put("base64", urlcc)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val jsons = object1.toString()
        // the session token is left out of the logged parameters
        val logObject = JSONObject(jsons)
        logObject.remove("token")
        println("===>>上传文件参数：" + logObject)
        Okhttp3Utils.getInstance().doPostJson(url, jsons, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call, response: Response) {
                val responseStr = StringEscapeUtils.unescapeJava(
                    response.body!!.string()
                )
                try {
                    println("===>>上传文件返回：" + responseStr)
                    val jsonObject = JSONObject(responseStr)
                    if (jsonObject.getString("code") == "0") {
                        // The data field is read as a string and parsed again as its own JSON
                        // object to get imgurl.
                        val jsonObject1=JSONObject(jsonObject.getString("data"))
                        // Set before the message is sent, so handler case 1 reads this upload's
                        // URL.
                        imgurl=jsonObject1.getString("imgurl")
                        val message1=Message()
                        message1.what=1
                        handler.sendMessage(message1)
                    }else if (jsonObject.getString("code") == "100") {
                        SpUtil.put("token","")
                        val message2 = Message()
                        message2.what=88
                        handler.sendMessage(message2)
                    }  else {
                        message=jsonObject.getString("msg")
                        val messages=Message()
                        messages.what=2
                        handler.sendMessage(messages)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message="数据解析失败"
                    val messages=Message()
                    messages.what=2
                    handler.sendMessage(messages)
                }
            }

            // Transport errors share code 2 with server-side errors; only the toast text differs.
            override fun failed(call: Call, e: IOException) {
                message="网络连接失败"
                val messages=Message()
                messages.what=2
                handler.sendMessage(messages)
            }
        })
    }
    /**
     * Sends the report with the token, both text fields and the joined URLs to NetConst.GETJBJY.
     * Success posts code 3, which shows a toast and closes the screen.
     */
    private fun rightDatelistjb(result: String) {
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.GETJBJY
        println("===>>举报建议url：" + url)
        val object1 = JSONObject()
        try {
            object1.put("token", SpUtil.get("token",""))
            object1.put("contact", edit_phone.text.toString())
            object1.put("content", edit_content.text.toString())
            object1.put("imgs", result)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val jsons = object1.toString()
        // the session token is left out of the logged parameters
        val logObject = JSONObject(jsons)
        logObject.remove("token")
        println("===>>举报建议参数：" + logObject)
        Okhttp3Utils.getInstance().doPostJson(url, jsons, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call, response: Response) {
                val responseStr = StringEscapeUtils.unescapeJava(
                    response.body!!.string()
                )
                try {
                    println("===>>举报建议返回：" + responseStr)
                    val jsonObject = JSONObject(responseStr)
                    // Same code handling as rightDatelist: 0 is success, 100 clears the token, and
                    // any other value shows the server's msg.
                    if (jsonObject.getString("code") == "0") {
                        val message3 = Message()
                        message3.what = 3
                        handler.sendMessage(message3)
                    }else if (jsonObject.getString("code") == "100") {
                        SpUtil.put("token","")
                        val message2 = Message()
                        message2.what=88
                        handler.sendMessage(message2)
                    }  else {
                        message=jsonObject.getString("msg")
                        val messages=Message()
                        messages.what=2
                        handler.sendMessage(messages)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message="数据解析失败"
                    val messages=Message()
                    messages.what=2
                    handler.sendMessage(messages)
                }
            }

            override fun failed(call: Call, e: IOException) {
                message="网络连接失败"
                val messages=Message()
                messages.what=2
                handler.sendMessage(messages)
            }
        })
    }
    /**
     * PostThread runs this on whatever thread posted the event, so the picker launch is wrapped in
     * runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: MessageEventBus){
        // Only type "1" opens the gallery; other events are ignored.
        if(messageEvent.type=="1"){
            runOnUiThread {
                startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 888)
            }
        }
    }

}
