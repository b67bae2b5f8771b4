/*
 * Drives the CueWord screen. Three EditTexts are filled and imag_djsc is pressed; the screen then
 * types the backend's prompt chunk by chunk into an AlertDialog's text_context, and pollAiUntil
 * waits until that text ends in 回答。）. setUp zeroes animation durations and logs one user in before
 * every test. The tests cover a full run with copying, a slow reply with a pause and resume, a
 * second submit after closing the first dialog, a failing backend, and an empty field that is
 * refused before any request is sent.
 */
package com.quaratra.hbdigital.ui.activity

import android.app.AlertDialog
import android.animation.ValueAnimator
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CueWordTest {
    private val server = TestBackend.server

    @Before
    fun setUp() {
        TestBackend.use()
        // animations end at their first frame: the endless spinner would move the clock on its own
        ValueAnimator.setDurationScale(0f)
        TestBackend.login("13800006401")
    }

    @Test
    fun threeFieldsGiveAPromptTypedOutInTheDialog() {
        val cue = Robolectric.buildActivity(CueWord::class.java).setup().get()
        cue.findViewById<EditText>(R.id.edit_top).setText("小学语文老师")
        cue.findViewById<EditText>(R.id.edit_zsm).setText("写一份春游通知")
        cue.findViewById<EditText>(R.id.edit_yq).setText("三百字以内")
        cue.findViewById<View>(R.id.imag_djsc).performClick()
        pollAiUntil("the dialog") { ShadowDialog.getShownDialogs().any { it is AlertDialog } }
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        val text = dialog.findViewById<TextView>(R.id.text_context)
        // The prompt is complete only once its closing words have arrived; checking just the start
        // would pass on a half-typed prompt.
        pollAiUntil("the whole prompt") { text.text.endsWith("回答。）") }
        // The fields appear in order after fixed words: the role, then the task, then the
        // requirement after 要求：.
        assertTrue(text.text.startsWith("你是一名小学语文老师。现在请你写一份春游通知。\n要求：三百字以内。"))

        // relaitve_xyb in the dialog copies text_context to the clipboard and shows the 复制成功
        // toast.
        dialog.findViewById<View>(R.id.relaitve_xyb).performClick()
        val clip = cue.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text.text.toString(), clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
    }

    /** Fills the three fields, the need as given, and presses 生成. */
    private fun submit(cue: CueWord, need: String = "三百字以内") {
        cue.findViewById<EditText>(R.id.edit_top).setText("小学语文老师")
        cue.findViewById<EditText>(R.id.edit_zsm).setText("写一份春游通知")
        cue.findViewById<EditText>(R.id.edit_yq).setText(need)
        cue.findViewById<View>(R.id.imag_djsc).performClick()
    }

    /** The dialog that the latest task types into, once it shows. */
    private fun shownDialog(): AlertDialog {
        // Only showing dialogs are counted. A closed first dialog still appears in
        // getShownDialogs, and without this filter single() would find two dialogs and throw.
        pollAiUntil("the dialog") { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        return ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { it.isShowing }
    }

    /** The whole prompt of those fields (any draft), each chunk once and in order. */
    private fun prompt(need: String) = Regex(Regex.escape("你是一名小学语文老师。现在请你写一份春游通知。\n要求：$need。\n" +
        "请先说明你对任务的理解，再分步骤给出结果；每一步都要写清楚依据，最后用三句话总结要点。\n（第") + "\\d+" +
        Regex.escape("稿。以上提示词由本地服务器按你填写的角色、任务和要求拼成，用来代替AI的回答。）"))

    @Test
    fun aSlowReplyAndLeavingTheScreenLoseNoText() {
        val screen = Robolectric.buildActivity(CueWord::class.java).setup()
        submit(screen.get())
        val text = shownDialog().findViewById<TextView>(R.id.text_context)
        // the timer ticks three times, faster than the polls are answered
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        // the user leaves the screen and comes back while the prompt is coming
        screen.pause().resume()
        pollAiUntil("the whole prompt") { text.text.endsWith("回答。）") }
        // matches needs the whole text to fit the pattern exactly once. Chunks repeated after the
        // pause, or lost while the screen was away, fail the test, and the text itself becomes the
        // failure message.
        assertTrue(text.text.toString(), prompt("三百字以内").matches(text.text))
    }

    @Test
    fun submittingAgainWhileAPollIsOutTypesOnlyTheNewPrompt() {
        val cue = Robolectric.buildActivity(CueWord::class.java).setup().get()
        submit(cue)
        val first = shownDialog()
        pollAiUntil("the first chunks") { first.findViewById<TextView>(R.id.text_context).text.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the next poll goes out
        // imag_gb closes the first dialog while that dialog's poll is still out.
        first.findViewById<View>(R.id.imag_gb).performClick()
        submit(cue, "两百字以内")
        val text = shownDialog().findViewById<TextView>(R.id.text_context)
        pollAiUntil("the new prompt") { text.text.endsWith("回答。）") }
        // The old poll's answer must not land in the new dialog: only the 两百字以内 prompt may appear
        // there.
        assertTrue(text.text.toString(), prompt("两百字以内").matches(text.text))
    }

    @Test
    fun withTheBackendDownSubmittingSaysSo() {
        val cue = Robolectric.buildActivity(CueWord::class.java).setup().get()
        TestBackend.down()
        submit(cue)
        TestBackend.waitForFailure()
    }

    @Test
    fun anEmptyFieldIsRefusedWithItsToast() {
        val cue = Robolectric.buildActivity(CueWord::class.java).setup().get()
        cue.findViewById<EditText>(R.id.edit_top).setText("小学语文老师")
        cue.findViewById<EditText>(R.id.edit_yq).setText("三百字以内")
        // The request count is taken before the click. If it is unchanged afterwards, the empty
        // field was caught before any request went out.
        val sent = server.hits("/api/getai")
        cue.findViewById<View>(R.id.imag_djsc).performClick()
        // edit_zsm is left empty, and the toast shown names that missing field.
        assertEquals("请填写你要做什么", ShadowToast.getTextOfLatestToast())
        assertEquals(sent, server.hits("/api/getai"))
    }
}
