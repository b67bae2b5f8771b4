package com.quaratra.hbdigital

import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.quaratra.hbdigital.server.BackendServer
import com.quaratra.hbdigital.ui.activity.HomeActivity
import com.quaratra.hbdigital.ui.activity.PasswordLogin
import com.quaratra.hbdigital.utils.ConstantUtil
import com.quaratra.hbdigital.utils.SpUtil
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/**
 * Shared test support: one backend stand-in per JVM, the app pointed at it, and a bounded wait for
 * replies (they arrive on OkHttp threads and are handed to Handlers on the main looper).
 */
object TestBackend {
    val server: BackendServer by lazy { BackendServer().start(0) }

    /**
     * Points the app's `host` at the server; call in @Before (each test has fresh preferences).
     * Also starts a fresh EventBus, so screens of earlier tests (never destroyed) hear no events, and
     * empties FileProvider's cache of roots, which would keep the first test's files folder.
     */
    fun use(): BackendServer {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        SpUtil.put(ConstantUtil.HOST, server.url())
        return server
    }

    /** Points the app at a closed port of this machine, so that every call fails as with no network. */
    fun down() = SpUtil.put(ConstantUtil.HOST, "http://localhost:" + ServerSocket(0).use { it.localPort })

    /** Waits for the toast of a failed call and checks that the loading dialog is gone. */
    fun waitForFailure(text: String = "网络连接失败") {
        waitFor(text) { ShadowToast.getTextOfLatestToast() == text }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** Logs the phone's user in on the server and stores the token as the app does. */
    fun login(phone: String = "13800000000"): String {
        val token = server.login(phone)
        SpUtil.put(ConstantUtil.TOKEN, token)
        return token
    }

    /**
     * What MyApplication.init() starts (log-out, a closed account, a rejected token): a fresh home,
     * its task cleared, with the log-in screen over it. Gives the two intents.
     */
    fun restarted(): Pair<Intent, Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val login = app.nextStartedActivity // the last started comes first
        val home = app.nextStartedActivity
        assertEquals(PasswordLogin::class.java.name, login.component!!.className)
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        return home to login
    }

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun waitFor(what: String, timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
