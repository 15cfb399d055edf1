// Replacement for PhotoView (com.github.chrisbanes.photoview), not the library itself, written
// from this app's calls: an ImageView that shows its image fitted and centred, zooms it with two
// fingers between the scale levels given, steps through those levels on a double tap, and pans it
// when zoomed, leaving a drag at the image's edge to a parent such as a pager.
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class PhotoView extends ImageView {
    /** Fits the image to the view, centred. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan, applied after the fit. */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private float minimumScale = 1f;
    private float mediumScale = 1.75f;
    private float maximumScale = 3f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress())
                    return false;
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // At the edge the drag goes on to the parent, so a pager turns the page.
                RectF rect = getDisplayRect();
                boolean atEdge = rect == null
                    || (distanceX > 0 && rect.right <= getWidth() + 0.5f && Math.abs(distanceX) > Math.abs(distanceY))
                    || (distanceX < 0 && rect.left >= -0.5f && Math.abs(distanceX) > Math.abs(distanceY));
                ViewParent parent = getParent();
                if (atEdge && parent != null && e2.getPointerCount() == 1)
                    parent.requestDisallowInterceptTouchEvent(false);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                zoomTo(scale < mediumScale - 0.01f ? mediumScale : scale < maximumScale - 0.01f ? maximumScale : minimumScale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    /** The zoom levels: the fitted image is at 1, a double tap goes to medium, then maximum, then back to minimum. */
    public void setScaleLevels(float minimumScale, float mediumScale, float maximumScale) {
        this.minimumScale = minimumScale;
        this.mediumScale = mediumScale;
        this.maximumScale = maximumScale;
        zoomTo(getScale(), getWidth() / 2f, getHeight() / 2f);
    }

    /** The zoom over the fitted image. */
    private float getScale() {
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** The image's place in the view as it is drawn, or null without an image. */
    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return null;
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    /** The image is always fitted and centred, then zoomed; other scale types are not kept. */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        reset();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float target = Math.max(minimumScale, Math.min(maximumScale, scale));
        float current = getScale();
        zoomMatrix.postScale(target / current, target / current, focusX, focusY);
        applyMatrix();
    }

    /** Fits the new image and drops the zoom. */
    private void reset() {
        // setImageDrawable runs in ImageView's constructor, before the fields are set.
        if (zoomMatrix == null)
            return;
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0)
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoomMatrix.reset();
        zoomTo(1f, 0, 0);
    }

    /** Keeps the image on the view (centred where it is smaller), then shows it. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        RectF rect = getDisplayRect();
        if (rect != null) {
            zoomMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
        }
        setImageMatrix(drawMatrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }
}
