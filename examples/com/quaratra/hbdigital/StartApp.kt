package com.quaratra.hbdigital

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quaratra.hbdigital.ui.activity.HomeActivity
import com.quaratra.hbdigital.server.BackendServer
import com.quaratra.hbdigital.ui.activity.OpenAdvertisement
import com.quaratra.hbdigital.utils.ConstantUtil
import com.quaratra.hbdigital.utils.SpUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the backend stand-in (stubs/server) and the app pointed at it: Robolectric is the app's
 * host here. Runs the launcher activity and does the host's part
 * (starting each activity the app asks for) until HomeActivity shows, then prints what the screen
 * shows and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = BackendServer().start(0)
        SpUtil.put(ConstantUtil.HOST, server.url())
        var activity: Activity = Robolectric.buildActivity(OpenAdvertisement::class.java).setup().get()
        while (activity !is HomeActivity) {
            val end = System.currentTimeMillis() + 5000 // startActivity waits for the backend's reply
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (shadowOf(activity).peekNextStartedActivity() != null || System.currentTimeMillis() > end) break
                Thread.sleep(20)
            }
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            println("start: ${type.simpleName}")
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        println("screen of ${activity.javaClass.simpleName}:")
        show(activity.window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("dialog:")
            show(it.window!!.decorView)
        }
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/start.png")
        server.stop()
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
