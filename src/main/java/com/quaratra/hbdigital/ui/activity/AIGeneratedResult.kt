/*
 * Shows the text of an AI generation task and, unless the intent's type is "2", fetches it by
 * polling. A main-looper timer calls rightDatelist every second, and each reply's string chunks
 * are appended to context and counted in lenth. animateTextFlow then types the new part into
 * text_context. The network callbacks never touch views: they store fields and send numbered
 * messages to handler, which updates the screen on the main thread. Regenerate submits the
 * intent's json as a new task and restarts polling with the returned taskid, while pause asks the
 * server to stop and ends polling.
 */
package com.quaratra.hbdigital.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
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

import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONException
import org.json.JSONObject

class AIGeneratedResult : BaseActivity() {
    private lateinit var scrollview: NestedScrollView
    /**
     * Chunks from the most recent successful poll reply, written by the network callback and read
     * by handler case 1 rather than passed inside the message.
     */
    private lateinit var listsj: MutableList<String>
    private lateinit var imag_fh: ImageView
    private lateinit var text_title: TextView
    private lateinit var linear_share: LinearLayout
    private lateinit var text_name: TextView
    private lateinit var text_type: TextView
    private lateinit var text_namec: TextView
    private lateinit var imag_zq: ImageView
    private lateinit var linear_zz: LinearLayout
    private lateinit var linear_cx: LinearLayout
    private lateinit var text_context: TextView
    private lateinit var linear_cope: LinearLayout
    /**
     * Finished flag of the latest poll reply; handler case 1 keeps polling only while it is "0",
     * and any other value ends polling.
     */
    private var finished: String = "1"
    /**
     * All chunks of the current task joined in order; animateTextFlow always gets this whole
     * string and shows only the part not yet on screen.
     */
    private var context: String = ""

    /**
     * Drives the once-a-second poll on the main thread, separate from handler, so stopTimer
     * removes only timerRunnable.
     */
    private val handlertime = Handler(Looper.getMainLooper())
    private var isTimerRunning = false
    /** Whether polling ran when the screen paused, so onResume starts it again. */
    private var wasTimerRunning = false
    /**
     * True from sending a poll until its reply is handled (case 1) or has failed, so the timer sends
     * no second poll with the same "lenth" meanwhile.
     */
    @Volatile
    private var polling = false
    private var taskid: String = ""
    /**
     * Number of chunks received so far for taskid, sent as the lenth query parameter of polls and
     * pause; it counts list entries, not characters.
     */
    private var lenth: Int = 0

    /**
     * Error text for handler case 2, set by the callbacks before they send that message.
     */
    private lateinit var message: String


    /**
     * The typing animation of text_context; the spinner's rotation in initView uses a separate
     * local animator that is not held here.
     */
    private var animator: ValueAnimator? = null

    private var currentLength: Int = 0 // 记录当前已显示的文本长度

    override fun getContentViewId(): Int {
        return R.layout.algeneratedresult
    }

    override fun initView(savedInstanceState: Bundle?) {
        // A missing extra becomes the text "null" through toString, not an empty string.
        taskid= intent.getStringExtra("taskid").toString()
        listsj = ArrayList()
        imag_fh = findViewById(R.id.imag_fh)
        text_title=findViewById(R.id.text_title)
        text_title.text = intent.getStringExtra("name").toString()
        text_name = findViewById(R.id.text_name)
        text_type = findViewById(R.id.text_type)
        text_namec=findViewById(R.id.text_namec)
        imag_zq=findViewById(R.id.imag_zq)
        linear_zz=findViewById(R.id.linear_zz)
        text_context=findViewById(R.id.text_context)
        linear_cx=findViewById(R.id.linear_cx)
        linear_cope=findViewById(R.id.linear_cope)
        scrollview=findViewById(R.id.scrollview)
        linear_share=findViewById(R.id.linear_share)
        text_name.text=intent.getStringExtra("cpname").toString()
        text_type.text=intent.getStringExtra("name").toString()
        imag_fh.setOnClickListener(this)
        linear_share.setOnClickListener(this)
        linear_zz.setOnClickListener(this)
        linear_cx.setOnClickListener(this)
        linear_cope.setOnClickListener(this)

        // This rotation repeats forever on a local ObjectAnimator that is not stored in a field,
        // so the cancel calls in onClick and onDestroy do not reach it; hiding imag_zq is what
        // takes it off screen.
        val animator = ObjectAnimator.ofFloat(imag_zq, "rotation", 0f, 360f)
        animator.duration = 2000
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.start()

        // Type "2" shows the intent's json text as a finished result with nothing to poll; any
        // other type treats taskid as a running task and starts polling at once.
        if(intent.getStringExtra("type")=="2"){
            linear_cx.visibility=View.GONE
            imag_zq.visibility=View.GONE
            linear_zz.visibility=View.GONE
            text_context.text=intent.getStringExtra("json").toString()
        }else{
            linear_cx.visibility=View.VISIBLE
            imag_zq.visibility=View.VISIBLE
            linear_zz.visibility=View.VISIBLE
            startTimer()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> {
                finish()
            }

            R.id.linear_zz -> {
                rightDatelistZT()
            }
            // Regenerate stops polling before the new request so no poll of the old task starts,
            // and clears the screen so animateTextFlow starts again from length 0.
            R.id.linear_cx -> {
                stopTimer()
                animator?.cancel()
                text_context.setText("")
                imag_zq.visibility=View.VISIBLE
                linear_zz.visibility=View.VISIBLE
                rightDatelistAI()
            }
            R.id.linear_cope -> {
                // Copy and share take what text_context shows now, which during the typing
                // animation is only a prefix of context.
                CopyUtils.copyts(text_context.text.toString(), this)
            }
            R.id.linear_share -> {
                CopyUtils.shareText(this, text_context.text.toString(), "分享")
            }
        }
    }


    private fun rightDatelistAI() {
        // A new task restarts the offset and the accumulated text from zero. Clearing taskid drops
        // the reply of a poll of the old task that is still out (case 1 checks it).
        taskid = ""
        lenth = 0
        context = ""
        DialogUtils.showLoadingDialog(this)
        val url: String = NetConst.GETAI
        println("===>>提交AIurl：$url")

        println("===>>提交AI参数：" + intent.getStringExtra("json"))
        // The intent's json extra is sent unchanged as the body of the new task.
        Okhttp3Utils.getInstance().doPostJson(url, intent.getStringExtra("json").toString(), object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val string = response.body!!.string()
                try {
                    println("===>>提交AI返回：$string")
                    val jsonObject = JSONObject(string)
                    if (jsonObject.getString("code") == "0") {
                        // The new taskid must be set before message 3 starts the timer, because
                        // each poll reads it.
                        taskid=jsonObject.getString("taskid")
                        val message = Message()
                        message.what = 3
                        handler.sendMessage(message)
                    } else {
                        // Code "100" clears the saved token and message 88 calls
                        // MyApplication.init() on the main thread; any other code shows the
                        // server's msg.
                        if (jsonObject.getString("code") == "100") {
                            SpUtil.put("token", "")
                            val message = Message()
                            message.what = 88
                            handler.sendMessage(message)
                        } else {
                            // This assigns the String field message, because the local Message
                            // below is declared only after this line; handler case 2 reads the
                            // field.
                            message = jsonObject.getString("msg")
                            val message = Message()
                            message.what = 2
                            handler.sendMessage(message)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Message 2 also hides the loading dialog shown when the request started.
            override fun failed(call: Call?, e: IOException?) {
                message = "网络连接失败"
                val message = Message()
                message.what = 2
                handler.sendMessage(message)
            }
        })
    }

    private fun rightDatelistZT() {
        DialogUtils.showLoadingDialog(this)
        // The pause call carries the same taskid and chunk offset that a poll would send.
        val url: String = NetConst.GETZTAI + "?token=" + SpUtil.get(
            "token",
            ""
        ) + "&taskid=" + taskid + "&lenth=" + lenth
        // the token is left out of the logged url
        println("====>>暂停AIurl:" + NetConst.GETZTAI + "?taskid=" + taskid + "&lenth=" + lenth)

        Okhttp3Utils.getInstance().postDataAsynToNet(url, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val string = StringEscapeUtils.unescapeJava(response.body!!.string())
                println("===>>暂停AI返回：$string")
                try {
                    val json = JSONObject(string)
                    // Code "0" sends message 4, which ends polling and hides the spinner and the
                    // pause button.
                    if (json.getString("code") == "0") {
                        val message = Message()
                        message.what = 4
                        handler.sendMessage(message)
                    } else {
                        if (json.getString("code") == "100") {
                            SpUtil.put("token", "")
                            val message = Message()
                            message.what = 88
                            handler.sendMessage(message)
                        } else {
                            message = json.getString("msg")
                            val message = Message()
                            message.what = 2
                            handler.sendMessage(message)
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
                handler.sendMessage(message)
            }
        })
    }
    private fun rightDatelist() {
        // Set before the request so that timerRunnable skips further ticks until this reply has
        // been handled.
        polling = true
        // The taskid at send time travels with message 1, so handler case 1 can tell a reply for a
        // replaced task from a current one.
        val id = taskid
        val url: String = NetConst.GETSCJG + "?token=" + SpUtil.get(
            "token",
            ""
        ) + "&taskid=" + taskid + "&lenth=" + lenth
        // the token is left out of the logged url
        println("====>>查询结果url:" + NetConst.GETSCJG + "?taskid=" + taskid + "&lenth=" + lenth)

        Okhttp3Utils.getInstance().postDataAsynToNet(url, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val string = response.body!!.string()
                println("===>>查询结果：$string")
                try {
                    val json = JSONObject(string)
                    if (json.getString("code") == "0") {
                        // data is parsed as a list of strings; listsj and finished are kept in
                        // fields for case 1, and polling stays true until case 1 clears it.
                        listsj = JsonUtil.parseJsonToListint(json.getString("data"), object :
                            TypeToken<List<String>>() {}.type)
                        finished=json.getString("finished")
                        val message = Message()
                        message.what = 1
                        message.obj = id
                        handler.sendMessage(message)
                    } else {
                        // Every path other than message 1 clears polling here, so the next tick
                        // sends a poll again.
                        polling = false
                        if (json.getString("code") == "100") {
                            SpUtil.put("token", "")
                            val message = Message()
                            message.what = 88
                            handler.sendMessage(message)
                        } else {
                            message = json.getString("msg")
                            val message = Message()
                            message.what = 2
                            handler.sendMessage(message)
                        }
                    }
                } catch (e: JSONException) {
                    polling = false
                    e.printStackTrace()
                }
            }

            // A network failure shows nothing; the next tick repeats the poll with the same lenth.
            override fun failed(call: Call?, e: IOException?) {
                polling = false
            }
        })
    }

    /**
     * Created while the activity is constructed on the main thread, so this no-argument Handler
     * uses the main looper and every case runs on the UI thread.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Code "100" from any of the three requests lands here after the token has been
                // cleared.
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    MyApplication.init()
                }

                1 -> {
                    polling = false
                    // A reply for a task no longer shown (regenerate) is dropped.
                    if (msg.obj != taskid) return
                    // Example: lenth 3 and a reply with 2 chunks give lenth 5, so the next poll
                    // asks from chunk 5, and both chunks are appended to context in order.
                    lenth += listsj.size
                    println("查询结果--->size:$lenth")
                    for (i in listsj.indices) {
                        context += listsj[i]
                    }
                    // finished "0" means more text will come, so the spinner and pause stay;
                    // otherwise polling stops and both are hidden.
                    if (finished == "0") {
                        imag_zq.visibility=View.VISIBLE
                        linear_zz.visibility=View.VISIBLE
                    } else {
                        imag_zq.visibility=View.GONE
                        linear_zz.visibility=View.GONE
                        stopTimer()
                    }
                    // The whole accumulated text is passed, and animateTextFlow works out which
                    // tail is new.
                    animateTextFlow(context)
                    DialogUtils.hideLoadingDialog()
                }
                2 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }
                3 -> {
                    DialogUtils.hideLoadingDialog()
                    // Starts polling for the taskid that rightDatelistAI stored.
                    startTimer()
                }

                4 -> {
                    DialogUtils.hideLoadingDialog()
                    stopTimer()
                    imag_zq.visibility=View.GONE
                    linear_zz.visibility=View.GONE
                }
            }
        }
    }

    private fun animateTextFlow(fullText: String) {

        // 如果有正在运行的动画，先取消
        animator?.cancel()
        // Cancelling first runs onAnimationCancel and leaves text_context at whatever prefix it
        // showed, and that prefix becomes the new starting point.
        animator = null

        // 以当前已显示的文本长度为起点
        currentLength = text_context.getText().length

        // 获取需要动画展示的文本片段
        val newText = fullText.substring(currentLength)
        // fullText must begin with the shown text and be at least as long, or the substring above
        // throws; regenerate clears text_context and context together so both restart at 0.
        if (newText.isEmpty()) {
            // 没有新文本需要展示
            return
        }

        val lengthBeforeAnimation = currentLength // 记录动画开始前的长度

        // 创建一个 ValueAnimator 来控制文本的逐步显示
        animator = ValueAnimator.ofInt(0, newText.length)
        // Example: 40 new characters give a 2000 ms animation; no interpolator is set, so
        // ValueAnimator's default accelerate-decelerate curve types faster in the middle than at
        // the ends.
        animator!!.setDuration(50L * newText.length) // 每个字符显示50毫秒
        // Each frame shows the first lengthBeforeAnimation + animatedValue characters of fullText
        // and posts a scroll to the bottom so the newest line stays in view.
        animator!!.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            // 获取当前动画的值
            val animatedValue = animation.getAnimatedValue() as Int
            // 获取当前应该展示的文本长度
            val showLength = lengthBeforeAnimation + animatedValue
            // 提取当前应该展示的文本
            val currentText = fullText.substring(0, showLength)
            // 设置 TextView 的文本
            text_context.setText(currentText)
            // 滚动视图到最底部
            scrollview.post(Runnable {
                scrollview.fullScroll(View.FOCUS_DOWN)
            })
        })
        // currentLength is only bookkeeping; the next call takes its start from text_context, not
        // from this field.
        animator!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // 动画结束时，更新当前长度
                currentLength = lengthBeforeAnimation + newText.length
            }

            override fun onAnimationCancel(animation: Animator) {
                // 动画被取消时，更新当前长度为当前显示的长度
                currentLength = text_context.getText().length
            }
        })
        animator!!.start()
    }

    private fun startTimer() {
        // The flag keeps a second start from posting timerRunnable twice, which would double the
        // poll rate.
        if (!isTimerRunning) {
            isTimerRunning = true
            // post runs the first tick at once, so the first poll goes out without a one-second
            // wait.
            handlertime.post(timerRunnable)
        }
    }

    private fun stopTimer() {
        // Both steps are needed: removeCallbacks drops the queued tick, and the cleared flag stops
        // timerRunnable from rescheduling itself.
        isTimerRunning = false
        handlertime.removeCallbacks(timerRunnable)
    }

    /**
     * Runs every 1000 ms and sends a poll only when the previous one has been answered, so slow
     * replies never overlap.
     */
    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            if (isTimerRunning) {
                if (!polling) rightDatelist()
                // The next tick is scheduled whether or not a poll was sent, so a slow reply only
                // delays the next poll to a later whole second.
                handlertime.postDelayed(this, 1000) // 每隔1秒执行一次
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // wasTimerRunning stays false until the first onPause, so the first onResume starts
        // nothing; initView has already started polling when needed.
        if (wasTimerRunning) startTimer()
    }

    override fun onPause() {
        super.onPause()
        // Polling stops while the screen is not visible, and onResume starts it again.
        wasTimerRunning = isTimerRunning
        stopTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends polling and the typing animation when the screen is destroyed.
        stopTimer()
        if (animator != null) {
            animator!!.cancel()
        }
    }
}
