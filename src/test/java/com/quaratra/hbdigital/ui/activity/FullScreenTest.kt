/*
 * Opens HomeActivity on the PPT tab with two flags stored, then clicks relative_sc to start
 * FullScreen and backs out of it at once. The result is handed back to home through receiveResult.
 * The test checks that the early exit still returns RESULT_OK with key_result "2", that home
 * toasts the vidowtime string, and that text_sc is left unchanged.
 */
package com.quaratra.hbdigital.ui.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The ad gate of the PPT tab: FullScreen with the ad stand-in, left before its ad is shown. */
@RunWith(RobolectricTestRunner::class)
class FullScreenTest {
    @Before
    fun setUp() {
        TestBackend.use()
        TestBackend.login("13800006001")
        // Written before pptTab builds HomeActivity, so the activity starts with both values
        // already stored.
        SpUtil.put("isone", "1")
        SpUtil.put("isyc", "true")
    }

    private fun pptTab(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.linear_effects).performClick()
        // Idling runs the work posted by the tab click, so text_sc is set before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        return home
    }

    @Test
    fun leavingTheAdScreenBeforeTheAdEndsKeepsTheGateShut() {
        val home = pptTab()
        assertEquals("看广告3次免费生成", home.findViewById<TextView>(R.id.text_sc).text.toString())
        home.findViewById<View>(R.id.relative_sc).performClick()
        val gate = shadowOf(home).nextStartedActivity
        assertEquals(FullScreen::class.java.name, gate.component!!.className)

        val ad = Robolectric.buildActivity(FullScreen::class.java, gate).setup().get()
        ad.onBackPressed() // before the ad's load is handed over
        assertTrue(ad.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(ad).resultCode)
        assertEquals("2", shadowOf(ad).resultIntent.getStringExtra("key_result"))

        // Robolectric does not pass a result from one activity to another by itself; receiveResult
        // delivers FullScreen's result code and intent to home.
        shadowOf(home).receiveResult(gate, shadowOf(ad).resultCode, shadowOf(ad).resultIntent)
        val vidowtime = RuntimeEnvironment.getApplication().getString(R.string.vidowtime)
        assertEquals(vidowtime, ShadowToast.getTextOfLatestToast())
        // The text is the same as before, so leaving early did not count as a watched ad.
        assertEquals("看广告3次免费生成", home.findViewById<TextView>(R.id.text_sc).text.toString())
    }
}
