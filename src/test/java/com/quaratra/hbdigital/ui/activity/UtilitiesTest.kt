/*
 * Tests the writing form Utilities builds from the server's "zuowenxiezuo" template. It covers the
 * form's rows, the values it sends, the empty-field refusal, the ad gate shown when the ISYC flag
 * is set, and failures with the backend down. openEssayForm starts Utilities with the template
 * extras and waits until three rows exist. fill enters a topic and a length and picks the third
 * choice. The choice list is measured and laid out by hand so its view holders exist before one is
 * looked up by position. Every test is logged in under the same phone number.
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.AiApi
import com.quaratra.hbdigital.utils.ConstantUtil
import com.quaratra.hbdigital.utils.SpUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    private val server = TestBackend.server

    @Before
    fun setUp() {
        TestBackend.use()
        TestBackend.login("13800006301")
    }

    /** The essay tool's form: rows 主题 (text), 文体 (choice), 字数 (length). */
    private fun openEssayForm(): Pair<Utilities, LinearLayout> {
        val intent = Intent(RuntimeEnvironment.getApplication(), Utilities::class.java)
            .putExtra("template_type", "zuowenxiezuo").putExtra("template_name", "作文写作")
        val form = Robolectric.buildActivity(Utilities::class.java, intent).setup().get()
        val rows = form.findViewById<LinearLayout>(R.id.linear_list)
        // The rows come from the server, so the form is ready only once all three exist.
        waitFor("the form") { rows.childCount == 3 }
        return form to rows
    }

    /** Fills 我的家乡, the third choice (说明文) and 800. */
    private fun fill(rows: LinearLayout) {
        rows.getChildAt(0).findViewById<EditText>(R.id.edit_cpname).setText("我的家乡")
        rows.getChildAt(2).findViewById<EditText>(R.id.edit_zs).setText("800")
        val options = rows.getChildAt(1).findViewById<RecyclerView>(R.id.list_view)
        // Exactly 900 px wide and at most 600 px tall, room for the three choices to be bound.
        options.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST))
        options.layout(0, 0, 900, options.measuredHeight)
        assertEquals(3, options.adapter!!.itemCount)
        // Position 2 is the third choice.
        options.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
    }

    @Test
    fun theFormSendsEachValueAndOpensTheResult() {
        val (form, rows) = openEssayForm()
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById<View>(R.id.edit_cpname).visibility)
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById<View>(R.id.edit_zs).visibility)
        fill(rows)
        form.findViewById<View>(R.id.imag_sc).performClick()
        // The result screen starts only after the submit answer arrives, so it is awaited.
        waitFor("the result screen") { shadowOf(form).peekNextStartedActivity() != null }
        val result = shadowOf(form).nextStartedActivity
        assertEquals(AIGeneratedResult::class.java.name, result.component!!.className)
        assertEquals("我的家乡", result.getStringExtra("cpname"))
        // The "json" extra carries the form's values under the template's field keys.
        val sent = JSONObject(result.getStringExtra("json")!!)
        assertEquals("说明文", sent.getString("zwwt"))
        assertEquals("800", sent.getString("zwzs"))
        // The task text the server built for this taskid must contain all three values, showing
        // they reached the request.
        val text = server.area(AiApi::class.java).taskText(result.getStringExtra("taskid")!!)!!
        assertTrue(text, text.contains("我的家乡") && text.contains("说明文") && text.contains("800"))
        assertTrue(form.isFinishing)
    }

    @Test
    fun anEmptyFieldIsRefused() {
        val (form, rows) = openEssayForm()
        rows.getChildAt(2).findViewById<EditText>(R.id.edit_zs).setText("800")
        form.findViewById<View>(R.id.imag_sc).performClick()
        // Only the length is filled, so the empty first row is the one refused.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "请填写主题" }
        // A refusal starts no screen.
        assertNull(shadowOf(form).nextStartedActivity)
    }

    @Test
    fun aNonMemberWatchesTheAdAndThenTheTaskIsSubmitted() {
        SpUtil.put(ConstantUtil.ISYC, "true") // as the start stores the backend's switch
        val (form, rows) = openEssayForm()
        val button = form.findViewById<TextView>(R.id.text_sc)
        // With the flag set, the button offers the ad first.
        assertEquals("看广告免费生成", button.text.toString())
        fill(rows)
        form.findViewById<View>(R.id.imag_sc).performClick()
        // The ad is started for a result. That start also sits in the plain started list, so it is
        // popped next to keep the later result-screen check clear.
        val gate = shadowOf(form).nextStartedActivityForResult
        assertEquals(FullScreen::class.java.name, gate.intent.component!!.className)
        shadowOf(form).nextStartedActivity // the same start, in the plain list
        val ad = Robolectric.buildActivity(FullScreen::class.java, gate.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle() // the stand-in's ad loads, shows and is watched
        assertTrue(ad.isFinishing)
        // The ad's own result code and intent are handed back, so the form receives exactly what
        // FullScreen set.
        shadowOf(form).receiveResult(gate.intent, shadowOf(ad).resultCode, shadowOf(ad).resultIntent)
        // Once the ad was watched, the button switches to immediate generation.
        assertEquals("立即生成", button.text.toString())

        // Counting "/api/getai" hits before the second click checks that it submits exactly one
        // task.
        val tasks = server.hits("/api/getai")
        form.findViewById<View>(R.id.imag_sc).performClick()
        waitFor("the result screen") { shadowOf(form).peekNextStartedActivity() != null }
        assertEquals(AIGeneratedResult::class.java.name, shadowOf(form).nextStartedActivity.component!!.className)
        assertEquals(tasks + 1, server.hits("/api/getai"))
    }

    @Test
    fun withTheBackendDownTheFormAndTheSubmitReportTheFailure() {
        TestBackend.down()
        val intent = Intent(RuntimeEnvironment.getApplication(), Utilities::class.java)
            .putExtra("template_type", "zuowenxiezuo").putExtra("template_name", "作文写作")
        val form = Robolectric.buildActivity(Utilities::class.java, intent).setup().get()
        // Loading the form's template is the first failure.
        TestBackend.waitForFailure()
        ShadowToast.reset()
        form.findViewById<View>(R.id.imag_sc).performClick() // the form has no rows
        // The submit click produces its own failure even though the form has no rows.
        TestBackend.waitForFailure()
    }
}
