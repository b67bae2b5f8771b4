package com.quaratra.hbdigital.ui.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.TestBackend
import com.quaratra.hbdigital.TestBackend.waitFor
import com.quaratra.hbdigital.server.MistakesApi
import com.quaratra.hbdigital.utils.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraActivityTest {
    private val server = TestBackend.server
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestBackend.use()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** A white picture with two lines of large black text, as a gallery file. */
    private fun printedQuestion(): Uri {
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 48f }
        Canvas(bitmap).apply {
            drawText("What is 12 plus 30", 100f, 270f, paint)
            drawText("Write the sum", 100f, 350f, paint)
        }
        val file = File(app.cacheDir, "question.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun idleSeconds(n: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n))

    @Test
    fun printedQuestionFromGalleryIsReadAnsweredAndAddedToMistakes() {
        val token = TestBackend.login("13900009001")
        SpUtil.put("ishy", "1")
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        camera.findViewById<View>(R.id.btnSwitchCamera).performClick()
        val pick = shadowOf(camera).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, Intent().setData(printedQuestion()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("重选", camera.findViewById<TextView>(R.id.text_fh).text.toString())

        camera.findViewById<View>(R.id.captureButton).performClick()
        waitFor("question lines", 30000) { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val lines = dialog.findViewById<LinearLayout>(R.id.linear_list)
        val read = (0 until lines.childCount).map { lines.getChildAt(it).findViewById<TextView>(R.id.text_wz).text.toString() }
        assertEquals(2, read.size)
        assertTrue(read[0], read[0].contains("12 plus 30"))
        val answer = dialog.findViewById<TextView>(R.id.text_context)
        // one poll a second, each reply handled before the next; done when a second adds no poll and no text
        waitFor("answer", 30000) {
            val seen = "${server.hits("/api/getscjg")} ${answer.text}"
            idleSeconds(1)
            Thread.sleep(200)
            answer.text.isNotEmpty() && seen == "${server.hits("/api/getscjg")} ${answer.text}"
        }
        assertTrue(answer.text.toString(), answer.text.contains(read[0]))

        dialog.findViewById<View>(R.id.linear_jct).performClick()
        waitFor("added") { ShadowToast.getTextOfLatestToast() == "添加成功" }
        val saved = server.area(MistakesApi::class.java).of(server.requireUser(token)).single()
        assertEquals(read.joinToString("\n"), saved.question_text)
        assertEquals(answer.text.toString(), saved.correct_answer)
        assertNotNull(server.localFile(saved.question_image))
    }

    @Test
    fun nonMemberPassesTheAdGateThenABlankPhotoIsRefused() {
        TestBackend.login("13900009002")
        SpUtil.put("isyc", "true")
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val capture = camera.findViewById<View>(R.id.captureButton)
        assertEquals(View.VISIBLE, camera.findViewById<View>(R.id.linear_hyyc).visibility)
        capture.performClick()
        waitFor("photo") { camera.findViewById<TextView>(R.id.text_fh).text.toString() == "重拍" }

        val before = server.hits("/api/pzst")
        capture.performClick()
        val ad = shadowOf(camera).nextStartedActivity
        assertEquals(FullScreen::class.java.name, ad.component!!.className)
        shadowOf(camera).receiveResult(ad, Activity.RESULT_OK, Intent().putExtra("key_result", "2"))
        assertEquals(camera.getString(R.string.vidowtime), ShadowToast.getTextOfLatestToast())
        capture.performClick()
        val again = shadowOf(camera).nextStartedActivity
        assertEquals(FullScreen::class.java.name, again.component!!.className)
        assertEquals(before, server.hits("/api/pzst"))

        shadowOf(camera).receiveResult(again, Activity.RESULT_OK, Intent().putExtra("key_result", "1"))
        capture.performClick()
        waitFor("refusal", 30000) { ShadowToast.getTextOfLatestToast() == "未识别到题目，请重新拍摄" }
        assertEquals(before + 1, server.hits("/api/pzst"))
    }

    @Test
    fun withoutCameraPermissionTheScreenCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val request = shadowOf(camera).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("需要相机权限", ShadowToast.getTextOfLatestToast())
        assertTrue(camera.isFinishing)
    }
}
