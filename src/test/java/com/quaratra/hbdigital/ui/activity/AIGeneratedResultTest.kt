package com.quaratra.hbdigital.ui.activity

import android.animation.ValueAnimator
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.AiApi
import com.quaratra.hbdigital.server.BackendServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Sends GETAI straight to the server (as a screen would) and answers its taskid. */
internal fun submitAiTask(server: BackendServer, json: JSONObject): String {
    val body = json.toString().toRequestBody("application/json".toMediaType())
    val reply = OkHttpClient().newCall(Request.Builder().url(server.url() + "/api/getai").post(body).build()).execute()
    return JSONObject(reply.body!!.string()).getString("taskid")
}

/**
 * Moves the clock a second at a time so the screen's 1 s polls run one after another (each reply
 * handled before the next poll goes out) and its typing runs, until [cond].
 */
internal fun pollAiUntil(what: String, cond: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(60) {
        // twice: a reply handled here may start a poll whose reply must land before the clock moves
        repeat(2) {
            Thread.sleep(100)
            looper.idle()
        }
        if (cond()) return
        looper.idleFor(Duration.ofSeconds(1))
    }
    throw AssertionError("timed out waiting for $what")
}

@RunWith(RobolectricTestRunner::class)
class AIGeneratedResultTest {
    private val server = TestBackend.server
    private val ai = server.area(AiApi::class.java)
    private lateinit var request: JSONObject

    @Before
    fun setUp() {
        TestBackend.use()
        // animations end at their first frame: the endless spinner would move the clock on its own
        ValueAnimator.setDurationScale(0f)
        val token = TestBackend.login("13800006201")
        request = JSONObject().put("token", token).put("template_type", "xiaohongshuwenan")
            .put("xhszt", "周末露营").put("xhsfg", "种草")
    }

    private fun screen(taskid: String): ActivityController<AIGeneratedResult> {
        val intent = Intent().putExtra("type", "1").putExtra("cpname", "周末露营").putExtra("name", "创作结果")
            .putExtra("taskid", taskid).putExtra("json", request.toString())
        return Robolectric.buildActivity(AIGeneratedResult::class.java, intent).setup()
    }

    private fun open(taskid: String) = screen(taskid).get()

    /** The task's text as the next draft of the same request has it. */
    private fun nextDraft(text: String): String {
        val draft = Regex("第(\\d+)稿").find(text)!!.groupValues[1].toInt()
        return text.replace("第${draft}稿", "第${draft + 1}稿")
    }

    @Test
    fun typesTheTextOutCopiesItAndRegenerateStartsOver() {
        val taskid = submitAiTask(server, request)
        val result = open(taskid)
        val text = result.findViewById<TextView>(R.id.text_context)
        val spinner = result.findViewById<View>(R.id.imag_zq)
        pollAiUntil("the whole text") { spinner.visibility == View.GONE && text.text.toString() == ai.taskText(taskid) }
        assertTrue(text.text.contains("周末露营") && text.text.contains("种草"))

        result.findViewById<View>(R.id.linear_cope).performClick()
        val clip = result.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text.text.toString(), clip.primaryClip!!.getItemAt(0).text.toString())

        // the same request again makes the next draft, read from its start (not after the old offset)
        val full = text.text.toString()
        result.findViewById<View>(R.id.linear_cx).performClick()
        assertEquals("", text.text.toString())
        pollAiUntil("the new text") { spinner.visibility == View.GONE && text.text.length >= full.length }
        assertEquals(nextDraft(full), text.text.toString())
    }

    @Test
    fun aSlowReplyAndLeavingTheScreenLoseNoText() {
        val taskid = submitAiTask(server, request)
        val screen = screen(taskid)
        val text = screen.get().findViewById<TextView>(R.id.text_context)
        // the timer ticks three times, faster than the polls are answered
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        // the user leaves the screen and comes back while the text is coming
        screen.pause().resume()
        pollAiUntil("the whole text") { screen.get().findViewById<View>(R.id.imag_zq).visibility == View.GONE }
        assertEquals(ai.taskText(taskid), text.text.toString())
    }

    @Test
    fun regenerateWhileAPollIsOutTypesOnlyTheNewText() {
        val taskid = submitAiTask(server, request)
        val result = open(taskid)
        val text = result.findViewById<TextView>(R.id.text_context)
        pollAiUntil("the first chunks") { text.text.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the next poll goes out
        result.findViewById<View>(R.id.linear_cx).performClick()
        pollAiUntil("the new text") { result.findViewById<View>(R.id.imag_zq).visibility == View.GONE }
        assertEquals(nextDraft(ai.taskText(taskid)), text.text.toString())
    }

    @Test
    fun withTheBackendDownPauseAndRegenerateSaySo() {
        val result = open(submitAiTask(server, request))
        TestBackend.down()
        result.findViewById<View>(R.id.linear_zz).performClick()
        TestBackend.waitForFailure()
        ShadowToast.reset()
        result.findViewById<View>(R.id.linear_cx).performClick()
        TestBackend.waitForFailure()
    }

    @Test
    fun pauseEndsTheTextWhereItIs() {
        val taskid = submitAiTask(server, request)
        val before = server.hits("/api/getscjg")
        val result = open(taskid)
        val text = result.findViewById<TextView>(R.id.text_context)
        pollAiUntil("the first chunks") { server.hits("/api/getscjg") > before }
        result.findViewById<View>(R.id.linear_zz).performClick()
        waitFor("paused") { result.findViewById<View>(R.id.imag_zq).visibility == View.GONE }
        val polls = server.hits("/api/getscjg")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(polls, server.hits("/api/getscjg"))
        assertEquals(ai.taskText(taskid), text.text.toString())
        assertFalse(text.text.endsWith("回答。）"))
    }
}
