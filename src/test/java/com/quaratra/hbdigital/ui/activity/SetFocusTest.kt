/*
 * Tests the settings screen reached from the My tab: logging out behind a confirmation dialog,
 * closing the account on the server, and the close request failing with the backend down.
 * openSettings builds the home screen, opens its My tab and builds SetFocus from the intent the
 * settings row started. confirm presses the OK view of the latest dialog and returns that dialog
 * so callers can check that it closed.
 */
package com.quaratra.hbdigital.ui.activity

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.BackendServer
import com.quaratra.hbdigital.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SetFocusTest {
    private val server = TestBackend.server

    @Before
    fun setUp() {
        TestBackend.use()
        SpUtil.put("isone", "1")
    }

    /** Opens settings from the My tab's row. */
    private fun openSettings(): SetFocus {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.linear_my).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<View>(R.id.relative_sz).performClick()
        return Robolectric.buildActivity(SetFocus::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    private fun confirm(): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.text_ok).performClick()
        return dialog
    }

    @Test
    fun logOutAsksFirstThenLeadsToLoginOverALoggedOutMyTab() {
        val token = TestBackend.login("13800004001")
        val settings = openSettings()
        settings.findViewById<View>(R.id.text_out).performClick()
        // Cancelling the dialog must leave the token stored.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_qx).performClick()
        assertEquals(token, SpUtil["token", ""])

        settings.findViewById<View>(R.id.text_out).performClick()
        // OK dismisses the dialog and clears the token during the click, with no server wait.
        assertFalse(confirm().isShowing)
        assertEquals("", SpUtil["token", "x"])
        assertTrue(settings.isFinishing)
        // The home and login intents of the restart are built. After the login screen's imag_fh
        // view is clicked, the new My tab must show the logged-out prompt.
        val (home, login) = TestBackend.restarted()
        val newHome = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
        Robolectric.buildActivity(PasswordLogin::class.java, login).setup().get().findViewById<View>(R.id.imag_fh).performClick()
        newHome.findViewById<View>(R.id.linear_my).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("点击登录", newHome.findViewById<TextView>(R.id.text_niname).text.toString())
    }

    @Test
    fun closingTheAccountAsksTheServer() {
        val token = TestBackend.login("13800004002")
        val settings = openSettings()
        settings.findViewById<View>(R.id.relative_offzh).performClick()
        confirm()
        waitFor("account closed") { settings.isFinishing }
        // The server no longer knows the token, so requireUser throws its ApiError.
        assertThrows(BackendServer.ApiError::class.java) { server.requireUser(token) }
        assertEquals("", SpUtil["token", "x"])
        TestBackend.restarted()
    }

    @Test
    fun withTheBackendDownClosingTheAccountSaysTheNetworkFailed() {
        val token = TestBackend.login("13800004003")
        val settings = openSettings()
        TestBackend.down()
        settings.findViewById<View>(R.id.relative_offzh).performClick()
        confirm()
        TestBackend.waitForFailure()
        // A failed close leaves the stored token in place.
        assertEquals(token, SpUtil["token", ""])
    }
}
