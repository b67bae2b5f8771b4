/*
 * Drives the photo-question screen end to end on native graphics. A drawn question picked from the
 * gallery is recognised into lines, answered by polling, and added to mistakes. A slow answer
 * survives a pause and resume without repeated text. Crops keep the photo's or picture's
 * orientation. A non-member must pass the ad gate before an upload. Without the camera permission
 * the screen closes. Tests share setUp, which resets the backend, makes animations instant and
 * grants the camera permission, and most of them choose a member or non-member path through
 * preferences before building the activity.
 */
package com.quaratra.hbdigital.ui.activity

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraActivityTest {
    private val server = TestBackend.server
    /**
     * A getter, so each use returns the application of the test that is currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestBackend.use()
        // animations end at their first frame: the typed answer would move the clock on its own
        ValueAnimator.setDurationScale(0f)
        // Granted for every test, so setup never stops at the permission request; the last test
        // denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** A white picture with two lines of large black text, as a gallery file. */
    private fun printedQuestion(width: Int = 800, height: Int = 600): Uri {
        // The default 800 by 600 picture is wider than it is tall, which the crop test relies on
        // to get a wide crop.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 48f }
        Canvas(bitmap).apply {
            // The two baselines are 80 px apart and the text is 48 px high, so the lines do not
            // touch; the first test expects exactly two recognised lines, the first containing "12
            // plus 30".
            drawText("What is 12 plus 30", 100f, 270f, paint)
            drawText("Write the sum", 100f, 350f, paint)
        }
        val file = File(app.cacheDir, "question.png")
        // PNG is lossless, so the text reaches the recogniser unchanged.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * Moves the main looper's clock forward by n seconds and runs every task that falls due, such
     * as the answer's once-a-second timer.
     */
    private fun idleSeconds(n: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n))

    /** Picks the picture from the gallery, for cropping. */
    private fun pick(camera: CameraActivity, picture: Uri) {
        // This button opens the gallery picker; the first test checks that it sends ACTION_PICK.
        camera.findViewById<View>(R.id.btnSwitchCamera).performClick()
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivity, Activity.RESULT_OK, Intent().setData(picture))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Drags a point of the view to another with one finger. */
    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, fromX, fromY),
                Triple(MotionEvent.ACTION_MOVE, toX, toY), Triple(MotionEvent.ACTION_UP, toX, toY))) {
            // Down time, event time and meta state are all 0; the view sees a single pointer going
            // down, moving and lifting.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
    }

    /** The crop that the capture button last showed. */
    private fun shownCrop(camera: CameraActivity) =
        (camera.findViewById<ImageView>(R.id.imag_st).drawable as BitmapDrawable).bitmap

    @Test
    fun printedQuestionFromGalleryIsReadAnsweredAndAddedToMistakes() {
        val token = TestBackend.login("13900009001")
        // With "ishy" set to "1", the capture uploads the crop instead of going to the ad gate
        // that the non-member tests meet.
        SpUtil.put("ishy", "1")
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        camera.findViewById<View>(R.id.btnSwitchCamera).performClick()
        val pick = shadowOf(camera).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, Intent().setData(printedQuestion()))
        shadowOf(Looper.getMainLooper()).idle()
        // After a picture is picked, the back button's label changes to the re-pick wording.
        assertEquals("重选", camera.findViewById<TextView>(R.id.text_fh).text.toString())

        camera.findViewById<View>(R.id.captureButton).performClick()
        // The recognised lines arrive in an AlertDialog, and recognition can be slow, so the wait
        // is longer here.
        waitFor("question lines", 30000) { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val lines = dialog.findViewById<LinearLayout>(R.id.linear_list)
        // One row per recognised line, read from each row's text_wz.
        val read = (0 until lines.childCount).map { lines.getChildAt(it).findViewById<TextView>(R.id.text_wz).text.toString() }
        assertEquals(2, read.size)
        assertTrue(read[0], read[0].contains("12 plus 30"))
        val answer = dialog.findViewById<TextView>(R.id.text_context)
        // one poll a second, each reply handled before the next; done when a second adds no poll and no text
        waitFor("answer", 30000) {
            // A snapshot of the poll count and the answer text, taken before the clock moves one
            // more second.
            val seen = "${server.hits("/api/getscjg")} ${answer.text}"
            idleSeconds(1)
            // Gives the backend's thread time to answer the poll before the snapshot is compared.
            Thread.sleep(200)
            answer.text.isNotEmpty() && seen == "${server.hits("/api/getscjg")} ${answer.text}"
        }
        // The answer repeats the first recognised line, so containing read[0] shows that it
        // answers this question.
        assertTrue(answer.text.toString(), answer.text.contains(read[0]))

        dialog.findViewById<View>(R.id.linear_jct).performClick()
        waitFor("added") { ShadowToast.getTextOfLatestToast() == "添加成功" }
        // single() also asserts that this user has exactly one saved mistake.
        val saved = server.area(MistakesApi::class.java).of(server.requireUser(token)).single()
        // The saved question is the recognised lines joined with newlines, in the order they were
        // shown.
        assertEquals(read.joinToString("\n"), saved.question_text)
        assertEquals(answer.text.toString(), saved.correct_answer)
        assertNotNull(server.localFile(saved.question_image))
    }

    @Test
    fun aSlowAnswerAndLeavingTheScreenLoseNoText() {
        TestBackend.login("13900009003")
        SpUtil.put("ishy", "1")
        val screen = Robolectric.buildActivity(CameraActivity::class.java).setup()
        pick(screen.get(), printedQuestion())
        // The count before capture, so a higher count afterwards is this capture's first poll.
        val polls = server.hits("/api/getscjg")
        screen.get().findViewById<View>(R.id.captureButton).performClick()
        waitFor("the first poll", 30000) { server.hits("/api/getscjg") > polls }
        // the timer ticks three times, faster than the polls are answered
        repeat(3) { idleSeconds(1) }
        // the user leaves the screen and comes back while the answer is coming
        screen.pause().resume()
        val answer = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.text_context)
        waitFor("the whole answer", 30000) {
            idleSeconds(1)
            Thread.sleep(200)
            // The answer ends with this fixed closing text, so seeing it means every chunk has
            // arrived.
            answer.text.endsWith("用来代替AI的回答。）")
        }
        // each chunk once: the first question starts the answer and is not typed again
        assertTrue(answer.text.toString(), answer.text.startsWith("第1题：") && answer.text.indexOf("第1题", 1) < 0)
    }

    @Test
    fun galleryCropsKeepTheirOrientationAndAWholePictureCropsTwice() {
        // not a member: a crop is shown and then goes to the ad gate, not uploaded
        TestBackend.login("13900009004")
        // An accelerometer is registered so the activity's orientation listener has a sensor to
        // report from.
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(sensor)
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val capture = camera.findViewById<View>(R.id.captureButton)
        // a photo taken with the phone held in landscape
        capture.performClick()
        // Gravity of 9.8 along the x axis is the phone lying on its side, so the photo counts as
        // taken in landscape.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(9.8f, 0f, 0f)).build())
        waitFor("photo") { camera.findViewById<TextView>(R.id.text_fh).text.toString() == "重拍" }
        camera.findViewById<View>(R.id.btnCancel).performClick()

        // then a wide picture from the gallery gives a wide crop
        pick(camera, printedQuestion())
        capture.performClick()
        // The 800 by 600 picture gives a crop that is wider than it is tall.
        assertTrue(shownCrop(camera).width > shownCrop(camera).height)

        // a tall picture cropped whole is turned to landscape, and can be cropped again
        camera.findViewById<View>(R.id.btnCancel).performClick()
        val overlay = camera.findViewById<View>(R.id.cropOverlayView)
        // The picture has the overlay's shape at twice its size, so a whole-picture crop is tall
        // whenever the overlay is.
        pick(camera, printedQuestion(overlay.width * 2, overlay.height * 2))
        val (w, h) = overlay.width.toFloat() to overlay.height.toFloat()
        // Each drag starts inside the overlay and ends 10 px beyond a corner, pulling the frame
        // out to the overlay's edges so that it covers the whole picture.
        drag(overlay, w * 0.1f, h * 0.3f, -10f, -10f)
        drag(overlay, w * 0.9f, h * 0.7f, w + 10, h + 10)
        capture.performClick()
        // The first click crops the whole picture and turns it; the second crops that result
        // again.
        capture.performClick()
        // Width and height are swapped relative to the picture: an overlay 540 by 960 gives a
        // picture of 1080 by 1920 and a crop of 1920 by 1080.
        assertEquals(overlay.height * 2, shownCrop(camera).width)
        assertEquals(overlay.width * 2, shownCrop(camera).height)
    }

    @Test
    fun withTheBackendDownThePhotoSearchSaysSo() {
        SpUtil.put("ishy", "1")
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        pick(camera, printedQuestion())
        // Taken down after the pick, so only the capture's request fails.
        TestBackend.down()
        camera.findViewById<View>(R.id.captureButton).performClick()
        TestBackend.waitForFailure()
    }

    @Test
    fun nonMemberPassesTheAdGateThenABlankPhotoIsRefused() {
        TestBackend.login("13900009002")
        SpUtil.put("isyc", "true")
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val capture = camera.findViewById<View>(R.id.captureButton)
        assertEquals(View.VISIBLE, camera.findViewById<View>(R.id.linear_hyyc).visibility)
        capture.performClick()
        // The first click takes the photo, and the label changes to the retake wording.
        waitFor("photo") { camera.findViewById<TextView>(R.id.text_fh).text.toString() == "重拍" }

        // The upload count before the ad gate; it must not change until an ad result lets the
        // capture through.
        val before = server.hits("/api/pzst")
        capture.performClick()
        val ad = shadowOf(camera).nextStartedActivity
        assertEquals(FullScreen::class.java.name, ad.component!!.className)
        // With key_result "2" the screen shows the vidowtime toast, and the next capture opens the
        // ad again.
        shadowOf(camera).receiveResult(ad, Activity.RESULT_OK, Intent().putExtra("key_result", "2"))
        assertEquals(camera.getString(R.string.vidowtime), ShadowToast.getTextOfLatestToast())
        capture.performClick()
        val again = shadowOf(camera).nextStartedActivity
        assertEquals(FullScreen::class.java.name, again.component!!.className)
        assertEquals(before, server.hits("/api/pzst"))

        // With key_result "1" the next capture is allowed to upload.
        shadowOf(camera).receiveResult(again, Activity.RESULT_OK, Intent().putExtra("key_result", "1"))
        capture.performClick()
        // The photo holds no question, so the reply is a refusal, and the count shows it came from
        // exactly one upload.
        waitFor("refusal", 30000) { ShadowToast.getTextOfLatestToast() == "未识别到题目，请重新拍摄" }
        assertEquals(before + 1, server.hits("/api/pzst"))
    }

    @Test
    fun withoutCameraPermissionTheScreenCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // The screen requests only the camera permission.
        val request = shadowOf(camera).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Calls the callback directly with a denial, as the system would after the user refuses.
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("需要相机权限", ShadowToast.getTextOfLatestToast())
        assertTrue(camera.isFinishing)
    }
}
