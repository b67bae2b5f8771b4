/*
 * Opens GenerateOutline with the tztype and srk extras while the backend is down and waits for the
 * failure to be reported. It then checks that relaitve_xyb starts no activity when no outline has
 * loaded.
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.view.View
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GenerateOutlineTest {
    @Before
    fun setUp() {
        TestBackend.use()
    }

    @Test
    fun withTheBackendDownTheOutlineFailsAndNextStaysPut() {
        TestBackend.login()
        // The server goes down before the screen is built, so the screen's first outline request
        // fails.
        TestBackend.down()
        val intent = Intent(RuntimeEnvironment.getApplication(), GenerateOutline::class.java)
            .putExtra("tztype", "2").putExtra("srk", "年度工作总结")
        val screen = Robolectric.buildActivity(GenerateOutline::class.java, intent).setup().get()
        TestBackend.waitForFailure()
        screen.findViewById<View>(R.id.relaitve_xyb).performClick()
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }
}
