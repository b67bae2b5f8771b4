package com.quaratra.hbdigital.ui.activity

import android.app.AlertDialog
import android.animation.ValueAnimator
import android.content.ClipboardManager
import android.content.Context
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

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
        pollAiUntil("the whole prompt") { text.text.endsWith("回答。）") }
        assertTrue(text.text.startsWith("你是一名小学语文老师。现在请你写一份春游通知。\n要求：三百字以内。"))

        dialog.findViewById<View>(R.id.relaitve_xyb).performClick()
        val clip = cue.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text.text.toString(), clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptyFieldIsRefusedWithItsToast() {
        val cue = Robolectric.buildActivity(CueWord::class.java).setup().get()
        cue.findViewById<EditText>(R.id.edit_top).setText("小学语文老师")
        cue.findViewById<EditText>(R.id.edit_yq).setText("三百字以内")
        val sent = server.hits("/api/getai")
        cue.findViewById<View>(R.id.imag_djsc).performClick()
        assertEquals("请填写你要做什么", ShadowToast.getTextOfLatestToast())
        assertEquals(sent, server.hits("/api/getai"))
    }
}
