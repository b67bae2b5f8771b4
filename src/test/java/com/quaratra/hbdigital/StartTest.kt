/*
 * Robolectric tests of the launch path from OpenAdvertisement through startActivity to
 * HomeActivity, of the home tabs and of the resource ids. setUp points the app at the test backend
 * before each test. Background replies arrive on other threads, so tests either idle the main
 * looper or poll with waitFor until the expected activity start is queued.
 */
package com.quaratra.hbdigital

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.mediation.manager.MediationManager
import com.quaratra.hbdigital.ui.activity.HomeActivity
import com.quaratra.hbdigital.ui.activity.OpenAdvertisement
import com.quaratra.hbdigital.ui.activity.startActivity
import com.quaratra.hbdigital.ui.fragment.EffectsFragment
import com.quaratra.hbdigital.ui.fragment.HomeFragment
import com.quaratra.hbdigital.ui.fragment.MemberFragment
import com.quaratra.hbdigital.ui.fragment.MyFragment
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        TestBackend.use()
    }

    /**
     * Fully created, started and resumed HomeActivity with no intent extras.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * single() on this list fails when no fragment, or more than one, is visible.
     */
    private fun shown(activity: HomeActivity) = activity.supportFragmentManager.fragments.filter { it.isVisible }

    @Test
    fun launcherStoresTheBackendsAdSwitchAndHomeShowsTheCameraEntry() {
        val ad = Robolectric.buildActivity(OpenAdvertisement::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity removes the intent it returns, which is then passed on to build the
        // next screen.
        val next = shadowOf(ad).nextStartedActivity
        assertEquals(startActivity::class.java.name, next.component!!.className)
        assertTrue(ad.isFinishing) // back does not return to the blank splash
        val start = Robolectric.buildActivity(startActivity::class.java, next).setup().get()
        // Waits up to the default 5 s for startActivity to launch the next screen after its
        // backend call.
        waitFor("home") { shadowOf(start).peekNextStartedActivity() != null }
        val main = shadowOf(start).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, main.component!!.className)
        // The backend's reply is stored under isyc as the text "true".
        assertEquals("true", SpUtil["isyc", ""])
        val activity = Robolectric.buildActivity(HomeActivity::class.java, main).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(activity).single() is HomeFragment)
        // The imag_zpk view is visible when isyc is "true", and gone in the test where the backend
        // is down.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imag_zpk).visibility)
    }

    @Test
    fun aSplashAdClosedBySkipCountdownOrTapGoesOnAndFinishes() {
        // Each close type, 1 to 3, must lead to startActivity and finish the screen.
        for (closeType in 1..3) {
            // not created, so the stand-in's failed load does not go on first
            val ad = Robolectric.buildActivity(OpenAdvertisement::class.java).get()
            var listener: CSJSplashAd.SplashAdListener? = null
            // Records the listener that the screen registers, so the test can fire the close event
            // itself.
            val splash = object : CSJSplashAd {
                override fun getMediationManager(): MediationManager? = null
                override fun setSplashAdListener(l: CSJSplashAd.SplashAdListener) { listener = l }
                override fun showSplashView(container: ViewGroup) {}
            }
            ad.showSplashAd(splash, null)
            listener!!.onSplashAdClose(splash, closeType)
            assertEquals(startActivity::class.java.name, shadowOf(ad).nextStartedActivity.component!!.className)
            assertTrue(ad.isFinishing)
        }
    }

    @Test
    fun withTheBackendDownTheStartGoesOnWithTheStoredSwitch() {
        // Every call now fails, so startActivity must still move on with only the stored, empty
        // value.
        TestBackend.down()
        val start = Robolectric.buildActivity(startActivity::class.java).setup().get()
        waitFor("home") { shadowOf(start).peekNextStartedActivity() != null }
        assertEquals("", SpUtil["isyc", ""])
        assertEquals(View.GONE, home().findViewById<View>(R.id.imag_zpk).visibility)
    }

    @Test
    fun eachTabShowsItsFragment() {
        val activity = home()
        // mapOf keeps insertion order, so HomeFragment is checked last, after switching away from
        // it.
        mapOf(
            R.id.linear_effects to EffectsFragment::class.java,
            R.id.linear_member to MemberFragment::class.java,
            R.id.linear_my to MyFragment::class.java,
            R.id.linear_home to HomeFragment::class.java
        ).forEach { (tab, fragment) ->
            activity.findViewById<View>(tab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(fragment, shown(activity).single().javaClass)
        }
    }

    @Test
    fun afterARecreationEachTabShowsOneFragment() {
        // The isone preference is set to "1" before the screen is created.
        SpUtil.put("isone", "1")
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.linear_my).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After recreate(), only HomeFragment may be visible, not the MyFragment chosen before,
        // and a tab click afterwards still shows exactly one fragment.
        val activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(activity).single() is HomeFragment)
        activity.findViewById<View>(R.id.linear_my).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(activity).single() is MyFragment)
    }

    @Test
    fun builtResourcesKeepTheIdsOfTheAppR() {
        // For each resource type, every field that the other R class and the app's R class share
        // must hold the same int id.
        for (type in listOf("attr", "color", "drawable", "id", "layout", "mipmap", "string", "style", "xml")) {
            val app = Class.forName("com.quaratra.hbdigital.R\$$type")
            for (built in Class.forName("com.xyxzzs.myapp.R\$$type").fields) {
                // Fields missing from the app's R are skipped rather than failing.
                val pinned = runCatching { app.getField(built.name) }.getOrNull() ?: continue
                assertEquals("$type/${built.name}", pinned.getInt(null), built.getInt(null))
            }
        }
    }
}
