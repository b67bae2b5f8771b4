/*
 * Checks the About us screen's version check against the test backend. When the installed 1.0.0 is
 * older than the published release, the screen shows an update dialog, downloads the package with
 * a progress bar and starts the installer on the saved file. When the versions match, it shows
 * only a toast. When the backend is down, the check ends in the shared failure check. Each test
 * logs a user in and sets "isone" first, and tearDown republishes 1.0.1 so the next test starts
 * from that release.
 */
package com.quaratra.hbdigital.ui.activity

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.server.MyApi
import com.quaratra.hbdigital.utils.SpUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AboutUsTest {
    private val server = TestBackend.server
    /**
     * The MyApi area of the shared server: tests publish versions on it and read the update
     * package's bytes back from it.
     */
    private val api = server.area(MyApi::class.java)

    @Before
    fun setUp() {
        TestBackend.use()
        TestBackend.login("13800004101")
        SpUtil.put("isone", "1")
    }

    @After
    fun tearDown() {
        // Puts back release 1.0.1 with code 2, which the download test expects without publishing
        // anything, because sameVersionSaysItIsTheLatest replaces it with 1.0.0.
        api.publish("1.0.1", 2)
    }

    /** Opens About us from the My tab's row. */
    private fun aboutUs(): AboutUs {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.linear_my).performClick()
        // Runs the queued main-looper work so the tab switch finishes before the About us row is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<View>(R.id.relative_gywm).performClick()
        // The row's click only records the intent; building AboutUs from that recorded intent is
        // what opens the screen.
        return Robolectric.buildActivity(AboutUs::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    @Test
    fun newerVersionIsDownloadedWithProgressAndOfferedToTheInstaller() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // NetConst.baseFileName is fixed once per JVM (by whichever test first used NetConst):
        // give this test's app the same external storage, as one app process has
        val storage = File(NetConst.baseFileName).parentFile!!.parentFile!!.parentFile!!.parentFile!!
        // baseFileName lies four directory levels below this directory, so the download lands in
        // NetConst.baseFileName, where the last assertion reads it back.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        val about = aboutUs()
        // The installed version is 1.0.0, older than the published 1.0.1, so the check must offer
        // the update.
        assertEquals("当前版本:1.0.0", about.findViewById<TextView>(R.id.text_bb).text.toString())
        about.findViewById<View>(R.id.relative_bb).performClick()
        // The dialog appears only after the reply arrives; the tv_ok button tells the update
        // dialog apart from any other dialog.
        waitFor("update dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_ok) != null }
        val update = ShadowDialog.getLatestDialog()
        assertEquals("V1.0.1", update.findViewById<TextView>(R.id.textvs).text.toString())

        update.findViewById<View>(R.id.tv_ok).performClick()
        assertFalse(update.isShowing)
        val download = ShadowDialog.getLatestDialog()
        val progress = download.findViewById<ProgressBar>(R.id.upprogressBar)
        // The installer starts only after the download ends, so once it is seen the progress bar
        // should have reached the end; the check allows 99 as well as 100.
        waitFor("installer") { shadowOf(about).peekNextStartedActivity() != null }
        assertTrue(progress.progress >= 99)
        assertFalse(download.isShowing)

        val install = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.xyxzzs.myapp.fileprovider", install.data!!.authority)
        // The file is named after the installed version, 1.0.0, not the version being downloaded.
        assertEquals("/files/download/aidraw1.0.0.apk", install.data!!.path)
        assertArrayEquals(api.updatePackageBytes(), File(NetConst.baseFileName, "aidraw1.0.0.apk").readBytes())
    }

    @Test
    fun sameVersionSaysItIsTheLatest() {
        // The same version with code 1, so the check finds nothing newer.
        api.publish("1.0.0", 1)
        val about = aboutUs()
        about.findViewById<View>(R.id.relative_bb).performClick()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        // No tv_ok in the latest dialog means the update dialog never opened.
        assertTrue(ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_ok) == null)
    }

    @Test
    fun withTheBackendDownTheVersionCheckSaysTheNetworkFailed() {
        // Opened directly, with no navigation; the backend goes down only after setup, so the only
        // request that fails is the click's.
        val about = Robolectric.buildActivity(AboutUs::class.java).setup().get()
        TestBackend.down()
        about.findViewById<View>(R.id.relative_bb).performClick()
        TestBackend.waitForFailure()
    }
}
