/*
 * Displays one saved wrong-question record, found by the "qid" intent extra, and lets the user
 * collapse or expand the question, hide or show the answer, edit the error analysis in a dialog,
 * or delete the record after confirming. Each of the three requests posts a JSON body that carries
 * the stored token through Okhttp3Utils. Its callback only stores the parsed bean or a message
 * text in fields and then sends a numbered Message to handler, which does all view work. A reply
 * code of "0" means success, "100" clears the token and sends 88, and any other code shows the
 * server's msg. Saving an analysis reloads the details, and deleting closes the screen.
 */
package com.quaratra.hbdigital.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.eventbus.DelectEventBus
import com.quaratra.hbdigital.javabean.WrongQuestionDetailsBean
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils

import de.greenrobot.event.EventBus

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * 错题详情
 */

class WrongQuestionDetails : BaseActivity() {
    /**
     * Starts false to match the two-line limit set in initView, so the first tap on imag_zhedie
     * expands the title.
     */
    private var isExpanded = false
    /**
     * Starts true because text_content is visible at first; it always flips together with the
     * imag_xs icon.
     */
    private var isTextShown = true
    /**
     * Assigned only in rightDatelist's success callback when the code is "0", before message 1 is
     * posted. The edit dialog and both write requests read it, which is why onClick checks
     * isInitialized first.
     */
    private lateinit var bean: WrongQuestionDetailsBean
    /**
     * Written by a network callback just before it posts message 2, then read by handler to show
     * the toast.
     */
    private lateinit var message: String
    private lateinit var imag_fh: ImageView//返回
    private lateinit var linear_gl: LinearLayout//删除
    private lateinit var imag_back: ImageView//背景
    private lateinit var text_title: TextView//题目
    private lateinit var imag_zhedie: ImageView//折叠
    private lateinit var imag_xs: ImageView//显示
    private lateinit var text_content: TextView//答案
    private lateinit var imag_bj: ImageView//编辑
    private lateinit var text_cy: TextView//错因

    override fun getContentViewId(): Int {
        return R.layout.wrongquestiondetails
    }


    /**
     * Only five views get this activity as their click listener; the image, title, answer and
     * analysis views just display data.
     */
    override fun initView(savedInstanceState: Bundle?) {
        imag_fh = findViewById(R.id.imag_fh)
        linear_gl = findViewById(R.id.linear_gl)
        imag_back = findViewById(R.id.imag_back)
        text_title = findViewById(R.id.text_title)
        imag_zhedie = findViewById(R.id.imag_zhedie)
        imag_xs = findViewById(R.id.imag_xs)
        text_content = findViewById(R.id.text_content)
        imag_bj = findViewById(R.id.imag_bj)
        text_cy = findViewById(R.id.text_cy)

        imag_fh.setOnClickListener(this)
        linear_gl.setOnClickListener(this)
        imag_zhedie.setOnClickListener(this)
        imag_xs.setOnClickListener(this)
        imag_bj.setOnClickListener(this)


        // The two-line limit is the collapsed state that the imag_zhedie branch of onClick
        // restores.
        text_title?.maxLines = 2
        text_title?.requestLayout()

        // Runs after every view is bound, so handler case 1 can fill them when the reply arrives.
        rightDatelist()
    }

    /**
     * Dispatches on the clicked view's id; a null view matches no branch and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> {//返回
                finish()
            }

            R.id.linear_gl -> {//删除
                // Until the details have loaded there is no question to delete or edit.
                if (::bean.isInitialized) ISWallet()
            }

            // Each branch flips isExpanded, swaps the arrow icon and changes maxLines;
            // requestLayout makes the title measure itself again at its new height.
            R.id.imag_zhedie -> {//折叠
                if (isExpanded) {
                    // 恢复到原来的高度时只显示两行
                    isExpanded = false
                    imag_zhedie.setImageResource(R.mipmap.ico_xxjtct)
                    text_title?.maxLines = 2
                    text_title?.requestLayout()
                } else {
                    // 展开显示全部题目
                    isExpanded = true
                    text_title?.maxLines = Int.MAX_VALUE // 设置最大行数为无限
                    text_title?.requestLayout()
                    imag_zhedie.setImageResource(R.mipmap.ico_xsjt)
                }
            }

            // GONE also frees the answer's space in the layout, unlike INVISIBLE, which would
            // leave a blank area.
            R.id.imag_xs -> {//显示/隐藏答案
                if (isTextShown) {
                    isTextShown = false
                    text_content.visibility = View.GONE
                    imag_xs.setImageResource(R.mipmap.ico_bxs)
                } else {
                    isTextShown = true
                    text_content.visibility = View.VISIBLE
                    imag_xs.setImageResource(R.mipmap.ico_xs)
                }
            }

            R.id.imag_bj -> {//错因解析
                if (::bean.isInitialized) ISWalletTC()
            }
        }
    }

    /**
     * Confirmation dialog for deleting the record. show() comes before setContentView because
     * AlertDialog installs its own layout when it is first shown, which would replace a view set
     * any earlier.
     */
    private fun ISWallet() {
        val dialog = AlertDialog.Builder(this).create()
        dialog.show()
        // With cancel disabled, Back and taps outside are ignored, so only text_qx or text_ok can
        // close the dialog.
        dialog.setCancelable(false)
        val root = View.inflate(this, R.layout.delect_dialog, null)
        // The transparent window background lets the custom layout's own shape show without the
        // default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(root)
        //允许弹窗获取焦点和输入法
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        //获取控件
        val text_qx = root.findViewById<TextView>(R.id.text_qx)
        val text_ok = root.findViewById<TextView>(R.id.text_ok)

        text_qx.setOnClickListener {
            dialog.dismiss()
        }

        // The dialog closes before the request starts; the result comes back through handler as 4,
        // 2 or 88.
        text_ok.setOnClickListener {
            dialog.dismiss()
            rightDatelistsc()
        }
    }

    /**
     * Dialog for editing the error analysis. It is prefilled from bean, shows a live character
     * count, and on confirm sends the edited text through rightDatelistadd.
     */
    private fun ISWalletTC() {
        val dialogcc = AlertDialog.Builder(this).create()
        dialogcc.setCancelable(false)
        dialogcc.show()
        val root = View.inflate(this, R.layout.myxxtk, null)
        val window = dialogcc.window
        if (window != null) {
            //允许弹窗获取焦点和输入法
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            // Full width gives the edit field the whole screen width; the height follows the
            // content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The keyboard opens at once, because the only purpose of this dialog is typing.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        dialogcc.setContentView(root)

        //获取控件
        val text_qd = root.findViewById<TextView>(R.id.text_qd)
        val edit_srk = root.findViewById<EditText>(R.id.edit_srk)
        val text_zs = root.findViewById<TextView>(R.id.text_zs)
        val imag_gb = root.findViewById<ImageView>(R.id.imag_gb)

        edit_srk.setText(bean.error_analysis)
        //默认
        text_zs.text = edit_srk.text.toString().length.toString() + "/200"

        //edittext内容监听
        edit_srk.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The count is taken from the whole new text s rather than from count, so pastes
                // and deletions also give the correct total.
                text_zs.text = s.toString().length.toString() + "/200"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        //确定保存错因
        text_qd.setOnClickListener {
            dialogcc.dismiss()
            rightDatelistadd(edit_srk.text.toString())
        }

        // Closing throws the edits away; nothing is sent.
        imag_gb.setOnClickListener {
            dialogcc.dismiss()
        }
    }


    /**
     * Network results are posted here so views are only touched on the thread this handler was
     * created on, which is the thread that built the activity. Message codes: 1 is details loaded,
     * 2 is a failure shown from message, 3 is analysis saved, 4 is deleted and 88 is a rejected token.
     */
    var handler = object : Handler() {

        @SuppressLint("HandlerLeak")
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // bean was assigned before this message was posted, so all four views fill from
                // the fresh record.
                1 -> {
                    DialogUtils.hideLoadingDialog()
                    //背景
                    // A reply that arrives after the screen is destroyed loads no picture: Glide
                    // refuses a destroyed activity.
                    if (!isDestroyed) Glide.with(this@WrongQuestionDetails as Activity).load(bean.question_image).into(imag_back)
                    text_title.text = bean.question_text
                    text_content.text = bean.correct_answer
                    text_cy.text = bean.error_analysis
                }

                2 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }

                // Reloading fetches the record again, which shows the loading dialog and ends in
                // case 1, 2 or 88.
                3 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast("记录成功")
                    rightDatelist()
                }

                // After finishing, a DelectEventBus carrying an empty string is posted to any
                // EventBus subscribers.
                4 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast("删除成功")
                    finish()
                    EventBus.getDefault().post(DelectEventBus(""))
                }
                // The token has already been cleared by the callback that posted 88.
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    MyApplication.init()
                }
            }
        }
    }


    /**
     * 获取错题详情
     */
    private fun rightDatelist() {
        // Each branch of the callback below ends by posting 1, 2 or 88, and each of those cases
        // hides this dialog.
        DialogUtils.showLoadingDialog(this)
        val urlcc = NetConst.CTXQ
        println("===>>错题详情url：$urlcc")
        val json = JSONObject()
        try {
            json.put("token", SpUtil.get("token", ""))
            // getStringExtra returns null when the extra is missing, and Kotlin's toString on null
            // then sends the text "null".
            json.put("qid", intent.getStringExtra("qid").toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The log copy is parsed from the body string, so removing the token changes only the
        // logged text and not strucc.
        val strucc = json.toString()
        // 日志中不输出token
        val logJson = JSONObject(strucc)
        logJson.remove("token")
        println("===>>错题详情参数：$logJson")
        Okhttp3Utils.getInstance().doPostJson(urlcc, strucc, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val strcc = response.body!!.string()

                try {
                    println("===>>错题详情返回：$strcc")
                    val objcc = JSONObject(strcc)
                    // Android's getString turns a numeric code into text, so a reply with 0 or "0"
                    // both match here.
                    val code = objcc.getString("code")

                    if (code == "0") {
                        // Parsing data from its string form works whether the field holds an
                        // object or a string that contains one.
                        val datacc = JSONObject(objcc.getString("data"))
                        bean =
                            JsonUtil.parseJsonToBean((datacc.getString("question")), WrongQuestionDetailsBean::class.java)
                        val msg = Message()
                        msg.what = 1
                        handler.sendMessage(msg)
                    } else if (code == "100") {
                        SpUtil.put("token", "")
                        val msg = Message()
                        msg.what = 88
                        handler.sendMessage(msg)
                    } else {
                        message = objcc.getString("msg")
                        val msg = Message()
                        msg.what = 2
                        handler.sendMessage(msg)
                    }
                } catch (e: JSONException) {
                    // Any malformed reply is reported as a generic parse-failure toast through
                    // case 2.
                    e.printStackTrace()
                    message = "数据解析失败"
                    val msg = Message()
                    msg.what = 2
                    handler.sendMessage(msg)
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val msg = Message()
                msg.what = 2
                handler.sendMessage(msg)
            }
        })
    }


    /**
     * 添加错题
     */
    private fun rightDatelistadd(errorAnalysis: String) {
        // The question text is taken from what text_title shows and the other fields from bean, so
        // the whole record is sent back with only the analysis changed.
        val urlcct = NetConst.ADDTK
        println("===>>添加错题url：$urlcct")
        val json = JSONObject()
        try {
            json.put("token", SpUtil.get("token", ""))
            json.put("qid", bean.qid)
            json.put("question_text", text_title.text.toString())
            json.put("correct_answer", bean.correct_answer)
            json.put("error_analysis", errorAnalysis)
            json.put("question_image", bean.question_image)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val strucc = json.toString()
        // 日志中不输出token
        val logJson = JSONObject(strucc)
        logJson.remove("token")
        println("===>>添加错题：$logJson")
        Okhttp3Utils.getInstance().doPostJson(urlcct, strucc, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val strcc = StringEscapeUtils.unescapeJava(response.body!!.string())

                try {
                    println("===>>添加错题返回：$strcc")
                    val objcc = JSONObject(strcc)
                    val code = objcc.getString("code")

                    // A "0" reply posts 3, which shows the toast and reloads the details.
                    if (code == "0") {
                        val msg = Message()
                        msg.what = 3
                        handler.sendMessage(msg)
                    } else if (code == "100") {
                        SpUtil.put("token", "")
                        val msg = Message()
                        msg.what = 88
                        handler.sendMessage(msg)
                    } else {
                        message = objcc.getString("msg")
                        val msg = Message()
                        msg.what = 2
                        handler.sendMessage(msg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val msg = Message()
                msg.what = 2
                handler.sendMessage(msg)
            }
        })
    }

    /**
     * 删除错题
     */
    private fun rightDatelistsc() {
        // Deletes the record whose qid is held in bean; the server receives it under the key
        // "qidstr".
        val urlcc = NetConst.DELECTCT
        println("===>>删除错题url：$urlcc")
        val json = JSONObject()
        try {
            json.put("token", SpUtil.get("token", ""))
            json.put("qidstr", bean.qid)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val strucc = json.toString()
        // 日志中不输出token
        val logJson = JSONObject(strucc)
        logJson.remove("token")
        println("===>>删除错题参数：$logJson")
        Okhttp3Utils.getInstance().doPostJson(urlcc, strucc, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val strcc = StringEscapeUtils.unescapeJava(response.body!!.string())

                try {
                    println("===>>删除错题返回：$strcc")
                    val objcc = JSONObject(strcc)
                    val code = objcc.getString("code")

                    // A "0" reply posts 4, which closes this screen and notifies subscribers.
                    if (code == "0") {
                        val msg = Message()
                        msg.what = 4
                        handler.sendMessage(msg)
                    } else if (code == "100") {
                        SpUtil.put("token", "")
                        val msg = Message()
                        msg.what = 88
                        handler.sendMessage(msg)
                    } else {
                        message = objcc.getString("msg")
                        val msg = Message()
                        msg.what = 2
                        handler.sendMessage(msg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val msg = Message()
                msg.what = 2
                handler.sendMessage(msg)
            }
        })
    }
}
