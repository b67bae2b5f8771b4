/*
 * Requests a generated outline from the server, shows its title, subtitle, chapters and sub-items
 * as editable fields, and passes the edited outline on as JSON. initView calls rightDatelist,
 * whose network callback parses the response into wbbean and posts a code to handler. On code 1,
 * handler builds the views and attaches a TextWatcher to each field through setDate, so every edit
 * is written straight back into wbbean. A click on relaitve_xyb serializes wbbean into a
 * JSONObject and opens SelectTemplate with it. The "tztype" extra picks the endpoint and the
 * request body: "2" sends the "query" text, and any other value sends "fileurl".
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.javabean.WbGenerateBean
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GenerateOutline:BaseActivity() {

    /**
     * Flips on each click of linear_bj. Only the false-to-true flip focuses the title and opens
     * the keyboard, so every second click has no visible effect.
     */
    private var iskbj=false
    private lateinit var imag_fh:ImageView
    private lateinit var text_title:TextView
    private lateinit var linear_list:LinearLayout
    private lateinit var linear_bj:LinearLayout
    private lateinit var linear_hyh:LinearLayout
    private lateinit var relaitve_xyb:RelativeLayout
    /**
     * Assigned only when the server answers with code "0". Reading it earlier throws
     * UninitializedPropertyAccessException, so next does nothing until then.
     */
    lateinit var wbbean:WbGenerateBean
    private lateinit var text_dbt:EditText
    private lateinit var text_xbt:EditText
    /**
     * Set by the network callback just before each post of code 2, so handler's case 2 reads it
     * after it has been assigned.
     */
    private lateinit var message:String
    override fun getContentViewId(): Int {
        return R.layout.generateoutline
    }

    override fun initView(savedInstanceState: Bundle?) {
        imag_fh=findViewById(R.id.imag_fh)
        text_title=findViewById(R.id.text_title)
        text_dbt=findViewById(R.id.text_dbt)
        text_xbt=findViewById(R.id.text_xbt)
        text_title.text="生成大纲"
        linear_list=findViewById(R.id.linear_list)
        linear_bj=findViewById(R.id.linear_bj)
        linear_hyh=findViewById(R.id.linear_hyh)
        relaitve_xyb=findViewById(R.id.relaitve_xyb)
        imag_fh.setOnClickListener(this)
        relaitve_xyb.setOnClickListener(this)
        linear_hyh.setOnClickListener(this)
        linear_bj.setOnClickListener(this)
        // The same request is sent again when linear_hyh is clicked.
        rightDatelist()
    }

    // 调用系统键盘
    fun showSoftKeyboard(view: View) {
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.imag_fh->{
                finish()
            }

            R.id.linear_bj->{
                if(iskbj){
                    iskbj=false
                }else{
                    iskbj=true
                    text_dbt.requestFocus()
                    // Puts the cursor after the last character of the title, so typing continues
                    // the existing text.
                    text_dbt.setSelection(text_dbt.getText().length)
                    showSoftKeyboard(text_dbt)
                }
            }
            R.id.linear_hyh->{
                rightDatelist()
            }
            R.id.relaitve_xyb->{
                if(!this::wbbean.isInitialized) return
                // Only the titles are copied, and sub-items reuse the key "chapterTitle". For
                // example, one chapter with two sub-items gives
                // {"title","subTitle","chapters":[{"chapterTitle","chapterContents":[{"chapterTitle"},{"chapterTitle"}]}]}.
                var jSONObject=JSONObject()
                try {
                    jSONObject.put("title", wbbean.outline.title)
                    jSONObject.put("subTitle", wbbean.outline.subTitle)
                    var jSONArray=JSONArray()
                    for(i in wbbean.outline.chapters.indices){
                        var jSONObject1=JSONObject()
                        jSONObject1.put("chapterTitle",wbbean.outline.chapters[i].chapterTitle)
                        var jSONArray2=JSONArray()
                        for (j in wbbean.outline.chapters[i].chapterContents.indices){
                            var jSONObject2=JSONObject()
                            jSONObject2.put("chapterTitle",wbbean.outline.chapters[i].chapterContents[j].chapterTitle)
                            jSONArray2.put(jSONObject2)
                        }
                        jSONObject1.put("chapterContents",jSONArray2)
                        jSONArray.put(jSONObject1)
                    }
                    jSONObject.put("chapters",jSONArray)
                }catch (e:JSONException){
                    e.printStackTrace()
                }
                // The "tztype" extra "2" and the outline's dagangsid go along with the JSON.
                // Calling finish removes this screen, so going back skips it.
                startActivity(Intent(this,SelectTemplate::class.java).putExtra("json",jSONObject.toString()).putExtra("tztype","2").putExtra("dagangsid",wbbean.dagangsid))
                finish()
            }
        }
    }

    /**
     * Created on the main thread, so it runs there. The network callback stores data in fields and
     * posts a code. 1 renders the outline, 2 shows the server's or a failure message, 3 only hides
     * the dialog, and 88 follows a token reset.
     */
    var handler=object : Handler(){
        override fun handleMessage(msg: Message) {
           when(msg.what){
               1->{
                   text_dbt.setText(wbbean.outline.title)
                   // The text is set before the watcher is attached, so filling the field does not
                   // go through setDate.
                   setDate(text_dbt,"1",0,0)
                   text_xbt.setText(wbbean.outline.subTitle)
                   setDate(text_xbt,"2",0,0)
                   // Clears the chapters from an earlier fetch, so a refetch through linear_hyh
                   // replaces the list instead of adding to it.
                   linear_list.removeAllViews()
                   for(i in wbbean.outline.chapters.indices){
                       var linearLayout2=LayoutInflater.from(this@GenerateOutline).inflate(R.layout.generateoutline_item,null) as LinearLayout
                       var text_name=linearLayout2.findViewById<EditText>(R.id.text_name)
                       var mLinear_item=linearLayout2.findViewById<LinearLayout>(R.id.linear_item)
                       mLinear_item.removeAllViews()
                       for (j in wbbean.outline.chapters[i].chapterContents.indices){
                           var linearLayout =LayoutInflater.from(this@GenerateOutline).inflate(R.layout.generateoutline_item1,null) as LinearLayout
                           var text_namec=linearLayout.findViewById<EditText>(R.id.text_namec)
                           text_namec.setText(wbbean.outline.chapters[i].chapterContents[j].chapterTitle)
                           // Each watcher keeps its own (i, j) pair. For example, the second
                           // sub-item of the first chapter is bound as ("4", 0, 1) and writes to
                           // chapters[0].chapterContents[1].
                           setDate(text_namec,"4",i,j)
                           mLinear_item.addView(linearLayout)
                       }
                       text_name.setText(wbbean.outline.chapters[i].chapterTitle)
                       setDate(text_name,"3",i,0)
                       linear_list.addView(linearLayout2)
                   }
                   DialogUtils.hideLoadingDialog()
               }

               2->{
                   DialogUtils.hideLoadingDialog()
                   ToastUtils.showToast(message)
               }
               3->{
                   DialogUtils.hideLoadingDialog()
               }
               88->{
                   DialogUtils.hideLoadingDialog()
                   MyApplication.init()
               }
           }
        }
    }
    /**
     * The type string selects the target: "1" is the title, "2" is the subtitle, "3" is
     * chapters[xb].chapterTitle, and any other value is
     * chapters[xb].chapterContents[xb1].chapterTitle. The indices come from handler's loops, so
     * they match the lists as they were when the views were built.
     */
    fun setDate(edit: EditText, type: String, xb:Int, xb1: Int) {
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                when(type){
                    "1"->{
                        // s holds the field's whole new text, so the bean always mirrors the field
                        // and not just the changed span.
                        wbbean.outline.title=s.toString()
                    }
                    "2"->{
                        wbbean.outline.subTitle=s.toString()
                    }
                    "3"->{
                        wbbean.outline.chapters[xb].chapterTitle=s.toString()
                    }
                    else->{
                        wbbean.outline.chapters[xb].chapterContents[xb1].chapterTitle=s.toString()
                        println("打印了哟--->${type} ${s}")
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    private fun rightDatelist(){
        // Every handler case hides this dialog, so each path of the callback ends the loading
        // state.
        DialogUtils.showLoadingDialog(this)
        var url=""
        if(intent.getStringExtra("tztype")=="2"){
            url= NetConst.CWBSCDG
        }else{
            url= NetConst.WDSCDG
        }
        println("===>>生成大纲url："+url)
        val jSONObject=JSONObject()
        try {
            // If no token is stored, an empty string is sent.
            jSONObject.put("token", SpUtil.get("token",""))
            if(intent.getStringExtra("tztype")=="2"){
                // Calling toString on a missing (null) extra produces the text "null", and that
                // text is what gets sent.
                jSONObject.put("query",intent.getStringExtra("srk").toString())
            }else{
                jSONObject.put("fileurl", intent.getStringExtra("fileurl").toString())
            }
        }catch (e:JSONException){
            e.printStackTrace()
        }
        // 日志中隐藏 token
        println("===>>生成大纲参数："+JSONObject(jSONObject.toString()).put("token","***").toString())
        Okhttp3Utils.getInstance().doPostJson(url,jSONObject.toString(),object : Okhttp3Utils.MyNetCall{
            override fun success(call: Call, response: Response) {
                var str = response.body!!.string()
                try {
                    println("===>>生成大纲返回：" + str)
                    val jsonObject = JSONObject(str)
                    // A missing "code" or "data" key, or a body that is not JSON, throws
                    // JSONException. That is reported through case 2 with a parse-failure message.
                    if (jsonObject.getString("code") == "0") {
                        // Assigned before code 1 is posted, so handler's case 1 and the watchers
                        // find wbbean already initialized.
                        wbbean = JsonUtil.parseJsonToBean(jsonObject.getString("data"), WbGenerateBean::class.java)
                        val message = Message()
                        message.what = 1
                        handler.sendMessage(message)
                    } else if (jsonObject.getString("code") == "100") {
                        // For code "100", the saved token is cleared before posting 88, whose
                        // handler case then calls MyApplication.init().
                        SpUtil.put("token","")
                        val message4 = Message()
                        message4.what = 88
                        handler.sendMessage(message4)
                    } else {
                        message = jsonObject.getString("msg")
                        val message3 = Message()
                        message3.what = 2
                        handler.sendMessage(message3)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = "数据解析失败"
                    val message3 = Message()
                    message3.what = 2
                    handler.sendMessage(message3)
                }

            }

            override fun failed(call: Call, e: IOException) {
                // Any I/O failure shows a fixed network-failure message through case 2.
                message = "网络连接失败"
                val message3 = Message()
                message3.what = 2
                handler.sendMessage(message3)
            }

        })
    }

}
