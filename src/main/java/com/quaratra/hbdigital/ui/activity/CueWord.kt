/*
 * Collects three text fields, submits them as one generation task, then polls once per second for
 * the result and types it out in a dialog. The flow runs from onClick, which checks the fields, to
 * rightDatelistAI, whose success sends message 1; that message opens the dialog and starts
 * timerRunnable. Each tick calls rightDatelistcc, and each reply arrives as message 3, which
 * appends the new chunk to context and animates the new characters. Network callbacks only set
 * fields and send messages, so all view work runs in handler on the main thread. Pausing the
 * screen stops polling, and resuming starts it again.
 */
package com.quaratra.hbdigital.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.google.gson.reflect.TypeToken
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.CopyUtils
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Listens for clicks on both header images through the single onClick.
 */
class CueWord : BaseActivity(), View.OnClickListener {
    /**
     * Counts the list items received so far for the current task and goes out as the lenth query
     * parameter. For example, if the first poll at 0 returns 3 items, the next poll asks from 3.
     */
    private var lenth=0
    private var animator: ValueAnimator? = null
    /**
     * Characters already shown in text_context, so an animation types only the part after them.
     */
    private var currentLength = 0
    /**
     * All chunk text received for the current task, joined in arrival order; only message 3
     * appends to it.
     */
    private var context=""
    /**
     * The newest chunk list, replaced by each poll reply on the callback thread and read by
     * message 3.
     */
    private lateinit var listsj: MutableList<String>
    private lateinit var imag_fh: ImageView
    private lateinit var imag_djsc: ImageView
    private lateinit var edit_top: EditText
    private lateinit var edit_zsm: EditText
    private lateinit var edit_yq: EditText
    /**
     * Error text set by a callback just before message 2 shows it.
     */
    private lateinit var message: String
    /**
     * Set from the submit reply; each poll and each message 3 check is tied to it.
     */
    private var taskid=""
    override fun getContentViewId(): Int {
        return R.layout.cueword
    }


    /**
     * listsj starts empty here, so it exists before any poll reply.
     */
    override fun initView(savedInstanceState: Bundle?) {
        listsj=ArrayList()
        imag_fh=findViewById(R.id.imag_fh)
        imag_djsc=findViewById(R.id.imag_djsc)
        edit_top=findViewById(R.id.edit_top)
        edit_zsm=findViewById(R.id.edit_zsm)
        edit_yq=findViewById(R.id.edit_yq)
        imag_fh.setOnClickListener(this)
        imag_djsc.setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> {
                finish()
            }
            R.id.imag_djsc -> {
                // Checks the fields in order and rejects only an empty string, so text of spaces
                // passes; each failed check shows its toast and returns before any request.
                if(edit_top.text.toString()== ""){
                    ToastUtils.showToast("请填写你的角色")
                    return
                }
                if(edit_zsm.text.toString()==""){
                    ToastUtils.showToast("请填写你要做什么")
                    return
                }
                if(edit_yq.text.toString()==""){
                    ToastUtils.showToast("请填写你的要求")
                    return
                }
               rightDatelistAI()
            }
        }
    }



    /*
    * AI
    * */
    private fun rightDatelistAI() {
        // A new task restarts the offset and the accumulated text from zero. The old task's polls
        // stop, and clearing taskid drops the reply of one still out (message 3 checks it).
        stopTimer()
        taskid=""
        lenth=0
        context=""
        // Stays up until message 1, 2 or 88 hides it.
        DialogUtils.showLoadingDialog(this)
        val URL=NetConst.GETAI
        println("===>>提交AIurl："+URL)
        val jsonObjectTemp = JSONObject()
        try {
            jsonObjectTemp.put("token",SpUtil.get("token",""))
            jsonObjectTemp.put("template_type","tscsjq")
            jsonObjectTemp.put("tscsjqrwyq",edit_yq.text.toString())
            jsonObjectTemp.put("tscsjqnyzsm",edit_zsm.text.toString())
            jsonObjectTemp.put("tscsjqrnss",edit_top.text.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The body is taken while the token is still in the object, so removing it next changes
        // only the log line.
        val DATA=jsonObjectTemp.toString()
        // Log the parameters without the token
        jsonObjectTemp.remove("token")
        println("===>>提交AI参数："+jsonObjectTemp)

        Okhttp3Utils.getInstance().doPostJson(URL, DATA, object :
            Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call, response: Response) {
                val res = response.body!!.string()
                try {
                    println("===>>提交AI返回："+ res)
                    val json = JSONObject(res)
                    // Code "0" gives a task id, code "100" clears the stored token and sends 88,
                    // and any other code shows the reply's msg.
                    if (json.getString("code") == "0") {
                        // Set on the callback thread before message 1 is sent, so the first poll
                        // already carries it.
                        taskid=json.getString("taskid")
                        val msg = Message()
                        msg.what = 1
                        handler.sendMessage(msg)
                    } else if (json.getString("code") == "100") {
                        SpUtil.put("token","")
                        val msg = Message()
                        msg.what = 88
                        handler.sendMessage(msg)
                    }else {
                        message = json.getString("msg")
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
    /**
     * Bound to the main looper, so every tick and every poll request starts on the main thread.
     */
    private val handlertime = Handler(Looper.getMainLooper())
    private var isTimerRunning = false
    // Whether polling ran when the screen paused, so onResume starts it again.
    private var wasTimerRunning = false
    // True from sending a poll until message 3 handles its reply or it fails, so no second poll
    // goes out with the same lenth meanwhile.
    @Volatile
    private var polling = false
    private val timerRunnable =
        object : Runnable {
            override fun run() {

               // After stopTimer the tick neither polls nor posts itself again, which ends the
               // loop.
               if (isTimerRunning) {
                    if (!polling) rightDatelistcc()
                    // Polls once per second, each after the previous reply, until stopTimer is
                    // called.
                    handlertime.postDelayed(this,  1000)
                }
            }
        }
    /**
     * "0" keeps polling; any other value, including the starting "1", stops the timer once that
     * reply is shown.
     */
    private var finished="1"
    /**
     * Created while the activity is built on the main thread, so its messages run there: 1 for an
     * accepted task, 2 for an error toast, 3 for a poll chunk and 88 for a rejected token.
     */
    var handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    DialogUtils.hideLoadingDialog()
                    // Opening the dialog first binds text_context and scrollview before any
                    // message 3 animates into them.
                    ISWalletZX()
                    startTimer()
                }
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    //重新登录
                    MyApplication.init()
                }
                2 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }
                3->{
                    polling=false
                    // A reply for an earlier task is dropped.
                    if (msg.obj!=taskid) return
                    DialogUtils.hideLoadingDialog()
                    // For example, lenth 3 plus a 2-item chunk gives 5 for the next poll.
                    lenth+=listsj.size
                    println("查询结果--->size:"+lenth)
                    for (i in listsj.indices){
                        context +=listsj[i]
                    }
                    // Polling stops after the last chunk has been added, and its animation still
                    // plays out.
                    if (finished!="0"){
                        stopTimer()
                    }
                    // Gets the whole text, and animateTextFlow types only what lies past the shown
                    // part.
                    animateTextFlow(context)

                }
                5 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast("添加成功")
                }
                4 -> {
                    DialogUtils.hideLoadingDialog()
                }
            }
        }
    }
    /*
     * AI
     * */
    private fun rightDatelistcc() {
        // Set before the request is sent, so ticks during the round trip skip polling.
        polling=true
        // The reply is tagged with the task that asked, so message 3 can drop it if a new task
        // started since.
        val id=taskid
        val URL=NetConst.GETSCJG+"?token="+SpUtil.get("token","")+"&taskid="+taskid+"&lenth="+lenth
        // Log the query without the token
        println("====>>查询结果url:"+NetConst.GETSCJG+"?taskid="+taskid+"&lenth="+lenth)

        Okhttp3Utils.getInstance().postDataAsynToNet(URL, object :
            Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call, response: Response) {
                val res = response.body!!.string()
                println("===>>查询结果："+ res)
                try {
                    val json = JSONObject(res)
                    if (json.getString("code") == "0") {

                        listsj= JsonUtil.parseJsonToListint(json.getString("data"),
                            object : TypeToken<MutableList<String>>() {}.type
                        )
                        // Stored before message 3 is sent, so the handler decides with this
                        // reply's flag.
                        finished=json.getString("finished")
                        val msg = Message()
                        msg.what = 3
                        msg.obj = id
                        handler.sendMessage(msg)
                    } else if (json.getString("code") == "100") {
                        // Every path without message 3 clears polling here, so the next tick can
                        // poll again.
                        polling=false
                        SpUtil.put("token","")
                        val msg = Message()
                        msg.what = 88
                        handler.sendMessage(msg)
                    }else {
                        polling=false
                        message = json.getString("msg")
                        val msg = Message()
                        msg.what = 2
                        handler.sendMessage(msg)
                    }
                } catch (e: JSONException) {
                    polling=false
                    e.printStackTrace()
                }
            }
            override fun failed(call: Call, e: IOException) {
                polling=false
            }
        })

    }

    private fun animateTextFlow(fullText: String) {
        // Cancelling sets currentLength from the shown text, so the new animation continues where
        // the old one stopped.
        animator?.cancel()
        animator = null

        // For example, with 10 characters shown and a 25-character fullText, 15 new characters
        // animate over 750 ms. fullText must be at least as long as the shown text, which holds
        // because context only grows within a task.
        currentLength = text_context.text.length
        val newText = fullText.substring(currentLength)
        if (newText.isEmpty()) return

        // Capture the length at the time the animation starts.
        val startLength = currentLength

        animator = ValueAnimator.ofInt(0, newText.length).apply {
            // Each character gets 50 ms.
            duration = newText.length * 50L
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Int
                // Each frame rewrites the whole prefix up to startLength + progress instead of
                // appending, so a dropped frame cannot lose or repeat characters.
                val displayedText = fullText.substring(0, startLength + progress)
                text_context.text = displayedText
                // Posting lets the scroll run after the new text has been laid out, so the view
                // follows the last line.
                scrollview.post {
                    scrollview.fullScroll(View.FOCUS_DOWN)
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    currentLength = startLength + newText.length
                }

                override fun onAnimationCancel(animation: Animator) {
                    currentLength = text_context.text.length
                }
            })
            start()
        }
    }
    private lateinit var scrollview: NestedScrollView
    private lateinit var text_context: TextView
   /**
    * Each call inflates a new, non-cancelable dialog and binds scrollview and text_context to it
    * again, so later animations write into the newest dialog.
    */
   private fun ISWalletZX() {
       val dialog = AlertDialog.Builder(this).create()
       dialog.show()
       dialog.setCancelable(false)
       val dialogView = View.inflate(this, R.layout.tscsctk, null)
       dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
       dialog.setContentView(dialogView)
       dialog.window!!.clearFlags(
           WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
       )
       dialog.window!!.setSoftInputMode(
           WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
       )
       val imag_gb=dialogView.findViewById<ImageView>(R.id.imag_gb)
       val relaitve_xyb=dialogView.findViewById<RelativeLayout>(R.id.relaitve_xyb)
       scrollview=dialogView.findViewById(R.id.scrollview)
       text_context=dialogView.findViewById(R.id.text_context)
       // Closing only dismisses the dialog; the timer keeps polling and the text keeps growing in
       // the detached views.
       imag_gb.setOnClickListener {
           dialog.dismiss()
       }
       relaitve_xyb.setOnClickListener {
           dialog.dismiss()
           // Copies what is shown right now, which is only part of the text while an animation is
           // still running.
           CopyUtils.copyts(text_context.getText().toString(), this)
       }
    }
    private fun startTimer() {
        // The guard keeps the runnable from being posted twice, which would double the poll rate.
        if (!isTimerRunning) {
            isTimerRunning = true
            handlertime.post(timerRunnable)
        }
    }
    private fun stopTimer() {
        isTimerRunning = false
        // Removes only the pending tick; a request already sent still completes, and its message 3
        // is still handled.
        handlertime.removeCallbacks(timerRunnable)
    }

    override fun onResume() {
        super.onResume()
        // Set only when onPause found polling running, so a finished or failed task is not polled
        // again.
        if (wasTimerRunning) startTimer()
    }
    override fun onPause() {
        super.onPause()
        // Polling stops when the screen is paused, and onResume starts it again.
        wasTimerRunning = isTimerRunning
        stopTimer()
    }
    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
        // Stops the typing animation so it writes no more frames after the screen is destroyed.
        animator?.cancel()
    }
}
