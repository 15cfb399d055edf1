/*
 * Crops a bitmap and then optionally flips, rotates and scales the result, as a Picasso
 * transformation. crop first works out a pixel rectangle, with each step able to override the one
 * before: percentages, then relative sizes, then the full source size as a fallback, then gravity.
 * It then runs a fixed pipeline: flip before, canvas copy of the region, flip between, rotation,
 * flip after, scale. Each intermediate bitmap other than the source is recycled once the next
 * stage no longer needs it. Public fields and the chained setters configure the instance, and key
 * turns that state into Picasso's cache key.
 */
package com.dorderio.app.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.dorderio.core.util.HelpersKt;
import com.squareup.picasso.Transformation;

import app.core.AppLogger;

/**
 * Picasso transformation that crops a bitmap and optionally flips, rotates and scales the result.
 */
public final class CropTransformation implements Transformation {

    /**
     * Fractions of the source size, used only for a dimension whose pixel size is still 0 after
     * the percentage step; 0 leaves that dimension unset.
     */
    public float   relativeWidth,
                   relativeHeight;

    /**
     * Explicit crop rectangle in source pixels; a width or height of 0 falls back to the relative
     * size or to the full source size.
     */
    public int     leftPx,
                   topPx,
                   widthPx,
                   heightPx;

    /**
     * Fractions of the source size; -1 marks them unset, and they replace the pixel fields only
     * when all four are 0 or more.
     */
    public float   leftPercent = -1f,
                   topPercent = -1f,
                   widthPercent = -1f,
                   heightPercent = -1f;

    /**
     * A scale of 1 and a rotation of 0 skip their stages entirely.
     */
    public float   scaleX = 1f,
                   scaleY = 1f,
                   rotation;

    public boolean flipHorizontal,
                   flipVertical;

    /**
     * When non-null, the gravities overwrite leftPx and topPx, so they take priority over any
     * explicit offset; the pixel and percent constructors set both to null.
     */
    public GravityHorizontal gravityHorizontal = GravityHorizontal.CENTER;

    public GravityVertical gravityVertical = GravityVertical.CENTER;

    /**
     * Chooses the single pipeline stage at which applyFlip runs.
     */
    public FlipMode flipMode = FlipMode.BEFORE_CROP_AND_ROTATE;

    public final boolean isNotFinite(float value) {
        return Float.isNaN(value) || Float.isInfinite(value);
    }

    /**
     * Bit 4 of defaultsMask selects CENTER as horizontal gravity and bit 8 selects CENTER as
     * vertical gravity instead of the given values.
     */
    public CropTransformation(float relativeWidth, float relativeHeight, GravityHorizontal gravityHorizontal,
            GravityVertical gravityVertical, int defaultsMask) {
        if ((defaultsMask & 4) != 0)
            gravityHorizontal = GravityHorizontal.CENTER;
        if ((defaultsMask & 8) != 0)
            gravityVertical = GravityVertical.CENTER;

        this.relativeWidth = relativeWidth;
        this.relativeHeight = relativeHeight;

        this.gravityHorizontal = gravityHorizontal;
        this.gravityVertical = gravityVertical;
    }

    public CropTransformation(int leftPx, int topPx, int widthPx, int heightPx) {
        this.leftPx = leftPx;
        this.topPx = topPx;
        this.widthPx = widthPx;
        this.heightPx = heightPx;

        this.gravityHorizontal = null;
        this.gravityVertical = null;
    }

    public CropTransformation(float leftPercent, float topPercent, float widthPercent, float heightPercent) {
        // Clamps each value into 0..1, so -0.2 becomes 0 and 1.5 becomes 1, while NaN or an
        // infinity becomes 1.
        this.leftPercent = isNotFinite(leftPercent) ? 1f : leftPercent < 0f ? 0f : 1f < leftPercent ? 1f : leftPercent;
        this.topPercent = isNotFinite(topPercent) ? 1f : topPercent < 0f ? 0f : 1f < topPercent ? 1f : topPercent;
        this.widthPercent = isNotFinite(widthPercent) ? 1f : widthPercent < 0f ? 0f : 1f < widthPercent ? 1f : widthPercent;
        this.heightPercent = isNotFinite(heightPercent) ? 1f : heightPercent < 0f ? 0f : 1f < heightPercent ? 1f : heightPercent;

        this.gravityHorizontal = null;
        this.gravityVertical = null;
    }

    public final CropTransformation setFlip(boolean horizontal, boolean vertical, FlipMode mode) {
        flipHorizontal = horizontal;
        flipVertical = vertical;
        flipMode = mode;
        return this;
    }

    public final CropTransformation setRotation(float rotation) {
        // A non-finite angle becomes 0, which makes crop skip the rotation stage.
        this.rotation = isNotFinite(rotation) ? 0f : rotation;
        return this;
    }

    /**
     * Returns the transformed bitmap, or the unchanged source if anything throws, after logging
     * the throwable. With recycleSource set, the source is recycled only when a different bitmap
     * is returned.
     */
    public final Bitmap crop(Bitmap source, boolean recycleSource) {
        try {
            int leftPx = this.leftPx, topPx = this.topPx, widthPx = this.widthPx, heightPx = this.heightPx;
            // Example: leftPercent 0.1 and widthPercent 0.5 on a 1000 px wide source give leftPx
            // 100 and widthPx 500.
            if (leftPercent >= 0f && topPercent >= 0f && widthPercent >= 0f && heightPercent >= 0f) {
                leftPx = (int) (source.getWidth() * leftPercent);
                topPx = (int) (source.getHeight() * topPercent);
                widthPx = (int) (source.getWidth() * widthPercent);
                heightPx = (int) (source.getHeight() * heightPercent);
            }

            // Example: relativeWidth 0.5 on a 1000 px wide source gives widthPx 500.
            if (widthPx == 0 && relativeWidth != 0f)
                widthPx = (int) (source.getWidth() * relativeWidth);
            if (heightPx == 0 && relativeHeight != 0f)
                heightPx = (int) (source.getHeight() * relativeHeight);

            if (widthPx == 0)
                widthPx = source.getWidth();
            if (heightPx == 0)
                heightPx = source.getHeight();

            // Example: CENTER with a 1000 px source and widthPx 500 gives leftPx (1000 - 500) / 2
            // = 250; RIGHT would give 500, and LEFT gives 0.
            if (gravityHorizontal != null) {
                switch (gravityHorizontal) {
                    case CENTER:
                        leftPx = (source.getWidth() - widthPx) / 2;
                        break;
                    case RIGHT:
                        leftPx = source.getWidth() - widthPx;
                        break;
                    default:
                        leftPx = 0;
                        break;
                }
            }

            if (gravityVertical != null) {
                switch (gravityVertical) {
                    case CENTER:
                        topPx = (source.getHeight() - heightPx) / 2;
                        break;
                    case BOTTOM:
                        topPx = source.getHeight() - heightPx;
                        break;
                    default:
                        topPx = 0;
                        break;
                }
            }

            // Region of the source that is copied
            Rect trg = new Rect(leftPx, topPx, leftPx + widthPx, topPx + heightPx);

            // Region of the cropped bitmap that receives it
            Rect src = new Rect(0, 0, widthPx, heightPx);

            Bitmap fullyFlippedBitmap;
            // Passing the source as both arguments keeps applyFlip from recycling it, because the
            // caller still owns it.
            if (flipMode == FlipMode.BEFORE_CROP_AND_ROTATE) {
                Bitmap flippedBitmap = applyFlip(source, source);

                fullyFlippedBitmap = flippedBitmap;
            } else fullyFlippedBitmap = source;

            Bitmap croppedBitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
            new Canvas(croppedBitmap).drawBitmap(fullyFlippedBitmap, trg, src, null);
            // A flipped copy has served its purpose once its region is drawn, so it is freed here;
            // the source itself is left to the recycleSource check.
            if (fullyFlippedBitmap != source)
                fullyFlippedBitmap.recycle();

            Bitmap croppedFlippedBitmap;
            if (flipMode == FlipMode.BETWEEN_CROP_AND_ROTATE) {
                Bitmap flippedBitmap = applyFlip(croppedBitmap, source);

                croppedFlippedBitmap = flippedBitmap;
            } else croppedFlippedBitmap = croppedBitmap;

            Bitmap croppedFlippedRotatedBitmap;
            if (rotation != 0f) {
                int width = croppedFlippedBitmap.getWidth();
                int height = croppedFlippedBitmap.getHeight();

                Matrix matrix = new Matrix();
                // The rotation pivots on the centre. Because createBitmap fits its output to the
                // transformed bounds, a 90 degree turn of a 400x200 bitmap yields 200x400.
                matrix.preRotate(rotation, croppedFlippedBitmap.getWidth() / 2f, croppedFlippedBitmap.getHeight() / 2f);

                Bitmap rotatedBitmap = Bitmap.createBitmap(croppedFlippedBitmap, 0, 0, width, height, matrix, false);

                // createBitmap can return its input unchanged, so the input is recycled only when
                // a new bitmap came back and it is not the caller's source.
                if (rotatedBitmap != croppedFlippedBitmap && croppedFlippedBitmap != source)
                    croppedFlippedBitmap.recycle();

                croppedFlippedRotatedBitmap = rotatedBitmap;
            } else croppedFlippedRotatedBitmap = croppedFlippedBitmap;

            Bitmap croppedFlippedRotatedFlippedBitmap;
            if (flipMode == FlipMode.AFTER_CROP_AND_ROTATE) {
                Bitmap flippedBitmap = applyFlip(croppedFlippedRotatedBitmap, source);

                croppedFlippedRotatedFlippedBitmap = flippedBitmap;
            } else croppedFlippedRotatedFlippedBitmap = croppedFlippedRotatedBitmap;

            Bitmap croppedFlippedScaledBitmap;
            // Example: scaleX 0.5 on a 500 px wide result gives 250 px.
            if (scaleX != 1f || scaleY != 1f) {
                Matrix matrix = new Matrix();
                matrix.postScale(scaleX, scaleY);

                Bitmap scaledBitmap = Bitmap.createBitmap(croppedFlippedRotatedFlippedBitmap, 0, 0,
                        croppedFlippedRotatedFlippedBitmap.getWidth(), croppedFlippedRotatedFlippedBitmap.getHeight(),
                        matrix, false);

                if (scaledBitmap != croppedFlippedRotatedFlippedBitmap && croppedFlippedRotatedFlippedBitmap != source)
                    croppedFlippedRotatedFlippedBitmap.recycle();

                croppedFlippedScaledBitmap = scaledBitmap;
            } else croppedFlippedScaledBitmap = croppedFlippedRotatedFlippedBitmap;

            if (recycleSource && croppedFlippedScaledBitmap != source)
                source.recycle();

            source = croppedFlippedScaledBitmap;
        } catch (Throwable t) {
            AppLogger.handleThrowable(t);
        }
        return source;
    }

    /**
     * Mirrors source around its centre; setting both flags combines into a 180 degree turn. The
     * input is recycled once a new bitmap exists, unless it is original, which crop still needs.
     */
    public final Bitmap applyFlip(Bitmap source, Bitmap original) {
        if (flipHorizontal || flipVertical) {
            int width = source.getWidth();
            int height = source.getHeight();

            Matrix matrix = new Matrix();
            if (flipHorizontal)
                matrix.preScale(-1f, 1f, source.getWidth() / 2f, source.getHeight() / 2f);
            if (flipVertical)
                matrix.preScale(1f, -1f, source.getWidth() / 2f, source.getHeight() / 2f);

            Bitmap flippedBitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false);

            if (flippedBitmap != source && source != original)
                source.recycle();

            return flippedBitmap;
        } else return source;
    }

    @Override
    public String key() {
        // The cache key is built from this instance's state, so Picasso caches instances with
        // different settings separately.
        return HelpersKt.toJsonString(this);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Picasso expects the input to be recycled when a different bitmap is returned, so
        // recycleSource is true here.
        return crop(source, true);
    }

    public enum FlipMode {

        BEFORE_CROP_AND_ROTATE,

        BETWEEN_CROP_AND_ROTATE,

        AFTER_CROP_AND_ROTATE

    }

    public enum GravityHorizontal { LEFT, CENTER, RIGHT }

    public enum GravityVertical { TOP, CENTER, BOTTOM }

}
