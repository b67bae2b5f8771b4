/*
 * Robolectric test that drags a corner of CropOverlayView's crop frame past the view's edge and
 * checks, through getCropRectRatio, that the frame stays inside the picture.
 */
package com.quaratra.hbdigital.utils

import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CropOverlayViewTest {
    private fun touch(view: CropOverlayView, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    @Test
    fun frameDraggedPastTheEdgeStaysInsideThePicture() {
        val view = CropOverlayView(RuntimeEnvironment.getApplication(), null)
        view.layout(0, 0, 300, 400) // frame starts at 30,120 - 270,280
        // Scaling the frame from the 300x400 view to a 600x800 picture doubles each edge:
        // 30,120,270,280 becomes 60,240,540,560.
        assertEquals(RectF(60f, 240f, 540f, 560f), view.getCropRectRatio(600, 800))
        touch(view, MotionEvent.ACTION_DOWN, 30f, 120f)
        touch(view, MotionEvent.ACTION_MOVE, -50f, -50f)
        touch(view, MotionEvent.ACTION_UP, -50f, -50f)
        // The dragged corner is clamped to 0,0, while the right and bottom edges keep 540 and 560.
        assertEquals(RectF(0f, 0f, 540f, 560f), view.getCropRectRatio(600, 800))
        // a picture smaller than a screen pixel still gives at least one pixel
        assertEquals(RectF(0f, 0f, 1f, 1f), view.getCropRectRatio(1, 1))
    }
}
