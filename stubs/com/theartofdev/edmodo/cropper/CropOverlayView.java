// Replacement for Android-Image-Cropper's overlay (com.theartofdev.edmodo.cropper), not the
// library itself: the crop window over the image, in view coordinates, which the user moves by
// dragging inside it and resizes by dragging its edges or corners, kept inside the image bounds
// and, when fixed, at its aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropOverlayView extends View {
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final RectF window = new RectF();
    private final RectF bounds = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    private final float minSize;
    private boolean fixAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private int dragging;
    private float lastX, lastY;

    public CropOverlayView(Context context) {
        this(context, null);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minSize = 32 * density;
        dimPaint.setColor(Color.argb(119, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
    }

    public RectF getCropWindowRect() {
        return new RectF(window);
    }

    public void setCropWindowRect(RectF rect) {
        window.set(rect);
        window.intersect(bounds);
        invalidate();
    }

    /** The image's corners (x, y pairs) in view coordinates; the window stays inside them. */
    public void setBounds(float[] points, int viewWidth, int viewHeight) {
        bounds.set(Math.min(Math.min(points[0], points[2]), Math.min(points[4], points[6])),
                Math.min(Math.min(points[1], points[3]), Math.min(points[5], points[7])),
                Math.max(Math.max(points[0], points[2]), Math.max(points[4], points[6])),
                Math.max(Math.max(points[1], points[3]), Math.max(points[5], points[7])));
        bounds.intersect(0, 0, viewWidth, viewHeight);
        if (window.isEmpty() || !window.intersect(bounds))
            resetCropWindow();
        invalidate();
    }

    /** The largest window in the bounds, at the aspect ratio when it is fixed. */
    public void resetCropWindow() {
        window.set(bounds);
        if (fixAspectRatio)
            fitAspectRatio();
        invalidate();
    }

    public boolean isFixAspectRatio() {
        return fixAspectRatio;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        if (fixAspectRatio)
            fitAspectRatio();
        invalidate();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        if (fixAspectRatio)
            fitAspectRatio();
        invalidate();
    }

    /** Shrinks the window about its centre to the aspect ratio, then keeps it in the bounds. */
    private void fitAspectRatio() {
        float ratio = (float) aspectRatioX / aspectRatioY;
        float width = Math.min(window.width(), window.height() * ratio);
        float height = width / ratio;
        if (width > bounds.width()) {
            width = bounds.width();
            height = width / ratio;
        }
        if (height > bounds.height()) {
            height = bounds.height();
            width = height * ratio;
        }
        float cx = Math.min(Math.max(window.centerX(), bounds.left + width / 2), bounds.right - width / 2);
        float cy = Math.min(Math.max(window.centerY(), bounds.top + height / 2), bounds.bottom - height / 2);
        window.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (window.isEmpty())
            return;
        canvas.drawRect(0, 0, getWidth(), window.top, dimPaint);
        canvas.drawRect(0, window.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, getWidth(), window.bottom, dimPaint);
        canvas.drawRect(window, borderPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = 0;
                if (Math.abs(x - window.left) < touchRadius) dragging |= LEFT;
                else if (Math.abs(x - window.right) < touchRadius) dragging |= RIGHT;
                if (Math.abs(y - window.top) < touchRadius) dragging |= TOP;
                else if (Math.abs(y - window.bottom) < touchRadius) dragging |= BOTTOM;
                if (dragging == 0 && window.contains(x, y)) dragging = MOVE;
                if (dragging == 0) return false;
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == MOVE) move(x - lastX, y - lastY);
                else resize(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return false;
        }
    }

    private void move(float dx, float dy) {
        dx = Math.min(Math.max(dx, bounds.left - window.left), bounds.right - window.right);
        dy = Math.min(Math.max(dy, bounds.top - window.top), bounds.bottom - window.bottom);
        window.offset(dx, dy);
    }

    /** Moves the dragged edges to the touch, no closer than the minimum size to the others. */
    private void resize(float x, float y) {
        float min = Math.min(minSize, Math.min(bounds.width(), bounds.height()));
        if ((dragging & LEFT) != 0) window.left = Math.max(bounds.left, Math.min(x, window.right - min));
        if ((dragging & RIGHT) != 0) window.right = Math.min(bounds.right, Math.max(x, window.left + min));
        if ((dragging & TOP) != 0) window.top = Math.max(bounds.top, Math.min(y, window.bottom - min));
        if ((dragging & BOTTOM) != 0) window.bottom = Math.min(bounds.bottom, Math.max(y, window.top + min));
        if (!fixAspectRatio)
            return;
        // The dragged side leads; the other side follows, away from the edges that stay.
        float ratio = (float) aspectRatioX / aspectRatioY;
        boolean horizontal = (dragging & (LEFT | RIGHT)) != 0;
        float width = horizontal ? window.width() : window.height() * ratio;
        float height = width / ratio;
        float maxWidth = (dragging & LEFT) != 0 ? window.right - bounds.left
                : (dragging & RIGHT) != 0 ? bounds.right - window.left : bounds.width();
        float maxHeight = (dragging & TOP) != 0 ? window.bottom - bounds.top
                : (dragging & BOTTOM) != 0 ? bounds.bottom - window.top : bounds.height();
        if (width > maxWidth) { width = maxWidth; height = width / ratio; }
        if (height > maxHeight) { height = maxHeight; width = height * ratio; }
        if ((dragging & LEFT) != 0) window.left = window.right - width;
        else if ((dragging & RIGHT) != 0) window.right = window.left + width;
        else { float cx = window.centerX(); window.left = cx - width / 2; window.right = cx + width / 2; }
        if ((dragging & TOP) != 0) window.top = window.bottom - height;
        else if ((dragging & BOTTOM) != 0) window.bottom = window.top + height;
        else { float cy = window.centerY(); window.top = cy - height / 2; window.bottom = cy + height / 2; }
        move(0, 0);
    }
}
