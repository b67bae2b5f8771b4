/*
 * Crop frame drawn over an image: it darkens everything outside cropRect, outlines it and marks
 * its corners. onSizeChanged places the frame. onTouchEvent asks touchMode, on each press, whether
 * to move the whole frame or drag one corner, and updates cropRect until the finger lifts.
 * getCropRectRatio then scales the frame from view pixels to bitmap pixels. All sizes are given in
 * dp and multiplied by density, so the frame feels the same on every screen.
 */
package com.quaratra.hbdigital.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 裁剪框：盖在图片上，拖动框内移动，拖动四个角改变大小
 */
public class CropOverlayView extends View {
    /**
     * Drag modes; touchMode sets one on ACTION_DOWN, and NONE means the current gesture is
     * ignored.
     */
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int LEFT_TOP = 2;
    private static final int RIGHT_TOP = 3;
    private static final int LEFT_BOTTOM = 4;
    private static final int RIGHT_BOTTOM = 5;

    /**
     * Frame in view pixels; drawing, touch handling and getCropRectRatio all read this one
     * rectangle.
     */
    private final RectF cropRect = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();
    private final float density;
    private int mode = NONE;
    /**
     * Finger position at the previous event, so each MOVE applies only the step since then.
     */
    private float lastX, lastY;

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.parseColor("#99000000"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Resets the frame on every size change to the middle 80% of the width and 40% of the
        // height, so a 1000x2000 view gets (100,600,900,1400).
        cropRect.set(w * 0.1f, h * 0.3f, w * 0.9f, h * 0.7f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        //框外变暗
        canvas.drawRect(0, 0, w, cropRect.top, maskPaint);
        // The left and right bands cover only the height between top and bottom, so no area is
        // darkened twice.
        canvas.drawRect(0, cropRect.bottom, w, h, maskPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, maskPaint);
        canvas.drawRect(cropRect.right, cropRect.top, w, cropRect.bottom, maskPaint);
        canvas.drawRect(cropRect, borderPaint);
        float r = 6 * density;
        canvas.drawCircle(cropRect.left, cropRect.top, r, cornerPaint);
        canvas.drawCircle(cropRect.right, cropRect.top, r, cornerPaint);
        canvas.drawCircle(cropRect.left, cropRect.bottom, r, cornerPaint);
        canvas.drawCircle(cropRect.right, cropRect.bottom, r, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for NONE declines the whole gesture, so no MOVE or UP events for
                // it arrive here.
                mode = touchMode(x, y);
                lastX = x;
                lastY = y;
                return mode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (mode == NONE) {
                    return false;
                }
                float dx = x - lastX;
                float dy = y - lastY;
                lastX = x;
                lastY = y;
                if (mode == MOVE) {
                    //整体移动，不出view
                    dx = Math.max(-cropRect.left, Math.min(dx, getWidth() - cropRect.right));
                    dy = Math.max(-cropRect.top, Math.min(dy, getHeight() - cropRect.bottom));
                    cropRect.offset(dx, dy);
                } else {
                    // Smallest side of 40 dp, so a corner can never cross the opposite edge.
                    float min = 40 * density;
                    if (mode == LEFT_TOP || mode == LEFT_BOTTOM) {
                        // A corner follows the finger's absolute position rather than the delta,
                        // clamped between the view edge and min short of the opposite side.
                        cropRect.left = Math.max(0, Math.min(x, cropRect.right - min));
                    } else {
                        cropRect.right = Math.min(getWidth(), Math.max(x, cropRect.left + min));
                    }
                    if (mode == LEFT_TOP || mode == RIGHT_TOP) {
                        cropRect.top = Math.max(0, Math.min(y, cropRect.bottom - min));
                    } else {
                        cropRect.bottom = Math.min(getHeight(), Math.max(y, cropRect.top + min));
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                return true;
        }
        // Other actions, such as extra pointers, go to the default View handling.
        return super.onTouchEvent(event);
    }

    //按下的是哪个角，还是框内
    private int touchMode(float x, float y) {
        // Touch tolerance of 24 dp around each edge.
        float slop = 24 * density;
        boolean nearLeft = Math.abs(x - cropRect.left) < slop;
        boolean nearRight = Math.abs(x - cropRect.right) < slop;
        boolean nearTop = Math.abs(y - cropRect.top) < slop;
        boolean nearBottom = Math.abs(y - cropRect.bottom) < slop;
        // Corners are tested before the inside, so a press near a corner inside the frame resizes
        // it. When the frame is small enough to be near both sides, left and top win.
        if (nearLeft && nearTop) return LEFT_TOP;
        if (nearRight && nearTop) return RIGHT_TOP;
        if (nearLeft && nearBottom) return LEFT_BOTTOM;
        if (nearRight && nearBottom) return RIGHT_BOTTOM;
        if (cropRect.contains(x, y)) return MOVE;
        return NONE;
    }

    /**
     * 裁剪框换算到图片像素（图片宽bitmapWidth、高bitmapHeight），在图片内且至少1像素
     */
    public RectF getCropRectRatio(int bitmapWidth, int bitmapHeight) {
        // Separate x and y scales take the view as filling exactly the bitmap's area, so a
        // 500x1000 view over a 1000x2000 bitmap gives 2, and a view x of 50 becomes 100.
        float sx = (float) bitmapWidth / getWidth();
        float sy = (float) bitmapHeight / getHeight();
        //取整像素，宽高至少1
        int left = Math.max(0, Math.min((int) (cropRect.left * sx), bitmapWidth - 1));
        int top = Math.max(0, Math.min((int) (cropRect.top * sy), bitmapHeight - 1));
        // Right and bottom are kept at least one pixel past left and top, and within the bitmap,
        // so the result always has a width and height of at least 1.
        int right = Math.min(bitmapWidth, Math.max((int) (cropRect.right * sx), left + 1));
        int bottom = Math.min(bitmapHeight, Math.max((int) (cropRect.bottom * sy), top + 1));
        return new RectF(left, top, right, bottom);
    }
}
