/*
 * Drives the code-login screen end to end under Robolectric against TestBackend: a login started
 * from the My tab, a stored token the server rejects, client-side checks that send nothing, a
 * refused code, and both requests failing with the backend down. Each test first calls use() and
 * stores "isone" as "1". The My-tab tests build HomeActivity, click its tab and drain the main
 * looper so the tab's views exist before they are looked up. Results that depend on a server
 * answer are awaited with waitFor polls. Refusals that need no answer are asserted straight after
 * the click.
 */
package com.quaratra.hbdigital.ui.activity

import android.widget.EditText
import android.widget.TextView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.UserApi
import com.quaratra.hbdigital.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasswordLoginTest {
    /**
     * Shared backend object; the tests read from it the codes it issued, per-endpoint hit counters
     * and the user behind a token.
     */
    private val server = TestBackend.server

    @Before
    fun setUp() {
        // Runs before every test, so a down() left by the previous test is undone; the tests also
        // call use() themselves to bring the backend back.
        TestBackend.use()
        SpUtil.put("isone", "1")
    }

    /**
     * Builds HomeActivity through its full lifecycle, switches to the My tab and idles the main
     * looper, so work posted by the tab switch has run before callers query the tab's views.
     */
    private fun openMyTab(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<android.view.View>(R.id.linear_my).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return home
    }

    @Test
    fun logInFromMyTabThenMyTabShowsTheUser() {
        val home = openMyTab()
        val nickname = home.findViewById<TextView>(R.id.text_niname)
        // Logged out, the nickname view shows the login prompt; the same view object is kept and
        // rechecked after the login.
        assertEquals("点击登录", nickname.text.toString())

        home.findViewById<android.view.View>(R.id.linear_logon).performClick()
        // nextStartedActivity pops the intent, so the login screen is built from exactly the
        // intent the row started, extras included.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(PasswordLogin::class.java.name, intent.component!!.className)
        val login = Robolectric.buildActivity(PasswordLogin::class.java, intent).setup().get()

        val phone = "13800001111"
        login.findViewById<EditText>(R.id.edit_phone).setText(phone)
        login.findViewById<TextView>(R.id.text_fsyzm).performClick()
        val codes = server.area(UserApi::class.java)
        // The code is read back from the server's record for this phone rather than typed in;
        // waitFor polls until the send-code request has reached the server.
        waitFor("the code") { codes.lastCode(phone) != null }
        login.findViewById<EditText>(R.id.edit_code).setText(codes.lastCode(phone))
        login.findViewById<android.view.View>(R.id.relative_dl).performClick()
        // The login activity finishing is the sign that the successful answer was handled.
        waitFor("login") { login.isFinishing }

        // The token the login stored is resolved on the server to its user, whose nickname and bid
        // the My tab must then show.
        val user = server.requireUser(SpUtil["token", ""])
        // PhoneLogonEventBus1 makes the My tab load the profile
        waitFor("profile") { nickname.text.toString() == user.nickname }
        assertEquals("ID:" + user.bid, home.findViewById<TextView>(R.id.text_id).text.toString())
        // After this login the stored "ishy" value is "2".
        assertEquals("2", SpUtil["ishy", ""])
    }

    @Test
    fun rejectedTokenIsClearedAndLeadsToLogin() {
        // A token the server does not know; opening the My tab sends it, and the test waits for
        // the app to blank it and start the login screen.
        SpUtil.put("token", "unknown")
        openMyTab()
        waitFor("token cleared") { SpUtil["token", "x"] == "" }
        waitFor("login screen") {
            // The start comes through the application's shadow, not HomeActivity's; peek leaves
            // the intent in the queue.
            shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()?.component?.className ==
                PasswordLogin::class.java.name
        }
        // The result is unused here; in SetFocusTest the same call yields the home and login
        // intents of the restart.
        TestBackend.restarted()
    }

    @Test
    fun emptyFieldsMakeNoRequest() {
        val login = Robolectric.buildActivity(PasswordLogin::class.java).setup().get()
        // Hits on the send-code and login endpoints are summed before any click, so the final
        // comparison catches a request to either one.
        val before = server.hits("/api/fsyzm") + server.hits("/api/yzmdl")
        login.findViewById<TextView>(R.id.text_fsyzm).performClick()
        // Each refusal is a toast shown during the click itself, so it is asserted without
        // waiting.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        login.findViewById<android.view.View>(R.id.relative_dl).performClick()
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        login.findViewById<EditText>(R.id.edit_phone).setText("13800002222")
        login.findViewById<android.view.View>(R.id.relative_dl).performClick()
        // With a phone but no code, the login click now complains about the missing code instead.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        // The pause gives any stray request time to reach the server before the counters are
        // compared.
        Thread.sleep(300)
        assertEquals(before, server.hits("/api/fsyzm") + server.hits("/api/yzmdl"))
    }

    @Test
    fun wrongCodeIsRefusedWithTheServersMessage() {
        val login = Robolectric.buildActivity(PasswordLogin::class.java).setup().get()
        login.findViewById<EditText>(R.id.edit_phone).setText("13800003333")
        // No code was requested for this phone, so the login must be refused and the server's own
        // message shown.
        login.findViewById<EditText>(R.id.edit_code).setText("000000")
        login.findViewById<android.view.View>(R.id.relative_dl).performClick()
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        // A refused login leaves the screen open and stores no token.
        assertFalse(login.isFinishing)
        assertEquals("", SpUtil["token", ""])
    }

    @Test
    fun withTheBackendDownTheCodeAndTheLogInSayTheNetworkFailed() {
        // Taken down before the activity is built, so both requests in this test fail.
        TestBackend.down()
        val login = Robolectric.buildActivity(PasswordLogin::class.java).setup().get()
        login.findViewById<EditText>(R.id.edit_phone).setText("13800003334")
        login.findViewById<TextView>(R.id.text_fsyzm).performClick()
        TestBackend.waitForFailure()
        // Resetting the toasts between the two failures keeps the first failure's toast from
        // satisfying the second wait.
        ShadowToast.reset()
        login.findViewById<EditText>(R.id.edit_code).setText("000000")
        login.findViewById<android.view.View>(R.id.relative_dl).performClick()
        TestBackend.waitForFailure()
    }
}
