/*
 * One Robolectric test: with a logged-in user, HomeActivity first loads its four hot tools. The
 * backend is then taken down and the profile tab is opened, which must report the network failure.
 */
package com.quaratra.hbdigital.ui.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.ui.activity.HomeActivity
import com.quaratra.hbdigital.utils.SpUtil
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyFragmentTest {
    @Before
    fun setUp() {
        TestBackend.use()
        SpUtil.put("isone", "1")
    }

    @Test
    fun withTheBackendDownTheProfileSaysTheNetworkFailed() {
        TestBackend.login("13800006101")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor("hot tools") { home.findViewById<RecyclerView>(R.id.list_view).adapter?.itemCount == 4 }
        // The backend goes down only after the grid has loaded, so the failure comes from the
        // profile tab and not from the home list.
        TestBackend.down()
        home.findViewById<View>(R.id.linear_my).performClick()
        TestBackend.waitForFailure()
    }
}
