// Replacement for Android-Image-Cropper's view (com.theartofdev.edmodo.cropper), not the library
// itself, written from this app's calls: shows a bitmap fitted to the view under a crop window
// (CropOverlayView), gives the window in bitmap pixels, rotates and flips the bitmap, and writes
// the cropped part to a uri.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.OutputStream;

public class CropImageView extends FrameLayout {
    private final ImageView imageView;
    private final CropOverlayView overlay;
    private final Matrix imageMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private Bitmap bitmap;
    /** Whether the bitmap is fitted to the view's size, so the matrices are good. */
    private boolean laidOut;
    /** A crop given before the view had a size, applied once it has one. */
    private Rect pendingCropRect;
    private int rotatedDegrees;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        overlay = new CropOverlayView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        rotatedDegrees = 0;
        imageView.setImageBitmap(bitmap);
        laidOut = false;
        pendingCropRect = null;
        layoutImage(null);
    }

    /** The source the image came from: none, since images come here as bitmaps only. */
    public Uri getImageUri() {
        return null;
    }

    /** The crop window in bitmap pixels, or null without a bitmap. */
    public Rect getCropRect() {
        if (bitmap == null)
            return null;
        if (!laidOut)
            return pendingCropRect != null ? new Rect(pendingCropRect) : getWholeImageRect();
        RectF rect = overlay.getCropWindowRect();
        inverseMatrix.mapRect(rect);
        Rect crop = new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
        return crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) ? crop : new Rect();
    }

    /** Places the crop window on the given bitmap pixels; null selects the whole image. */
    public void setCropRect(Rect rect) {
        if (!laidOut) {
            pendingCropRect = rect;
            return;
        }
        if (rect == null) {
            overlay.resetCropWindow();
            return;
        }
        RectF window = new RectF(rect);
        imageMatrix.mapRect(window);
        overlay.setCropWindowRect(window);
    }

    public Rect getWholeImageRect() {
        return bitmap != null ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : null;
    }

    /** The crop window's corners in bitmap pixels: left-top, right-top, right-bottom, left-bottom. */
    public float[] getCropPoints() {
        Rect rect = getCropRect();
        if (rect == null)
            return new float[8];
        return new float[]{rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
    }

    public boolean isFixAspectRatio() {
        return overlay.isFixAspectRatio();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        overlay.setFixedAspectRatio(fixAspectRatio);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        overlay.setAspectRatio(aspectRatioX, aspectRatioY);
    }

    public void clearAspectRatio() {
        overlay.setAspectRatio(1, 1);
        overlay.setFixedAspectRatio(false);
    }

    public int getRotatedDegrees() {
        return rotatedDegrees;
    }

    public void setRotatedDegrees(int degrees) {
        rotateImage(degrees - rotatedDegrees);
    }

    /** Turns the bitmap clockwise by degrees; the crop window goes back to the whole image. */
    public void rotateImage(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        transform(matrix);
        rotatedDegrees = ((rotatedDegrees + degrees) % 360 + 360) % 360;
    }

    public void flipImageHorizontally() {
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        transform(matrix);
    }

    public void flipImageVertically() {
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);
        transform(matrix);
    }

    private void transform(Matrix matrix) {
        if (bitmap == null)
            return;
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        imageView.setImageBitmap(bitmap);
        laidOut = false;
        pendingCropRect = null;
        layoutImage(null);
    }

    /**
     * Crops the bitmap to the window off the main thread, sizes it as asked, writes it to saveUri,
     * and reports to the OnCropImageCompleteListener on the main thread.
     */
    public void saveCroppedImageAsync(Uri saveUri, Bitmap.CompressFormat saveCompressFormat, int saveCompressQuality,
                                      int reqWidth, int reqHeight, RequestSizeOptions options) {
        Bitmap source = bitmap;
        Rect crop = getCropRect();
        float[] points = getCropPoints();
        Rect whole = getWholeImageRect();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Exception error = null;
            try {
                if (source == null || crop == null || crop.isEmpty())
                    throw new IllegalStateException("No image to crop");
                Bitmap cropped = resize(Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height()), reqWidth, reqHeight, options);
                try (OutputStream out = getContext().getContentResolver().openOutputStream(saveUri)) {
                    if (out == null || !cropped.compress(saveCompressFormat, saveCompressQuality, out))
                        throw new IllegalStateException("Could not write the cropped image to " + saveUri);
                }
            } catch (Exception e) {
                error = e;
            }
            CropResult result = new CropResult(null, error == null ? saveUri : null, error, points, crop, rotatedDegrees, whole, 1);
            main.post(() -> {
                if (onCropImageCompleteListener != null)
                    onCropImageCompleteListener.onCropImageComplete(this, result);
            });
        }).start();
    }

    private static Bitmap resize(Bitmap bitmap, int reqWidth, int reqHeight, RequestSizeOptions options) {
        if (reqWidth <= 0 || reqHeight <= 0 || options == RequestSizeOptions.NONE)
            return bitmap;
        float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        if (scale >= 1)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Images come here as bitmaps only, so no uri load ever completes and this is never called. */
    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Rect keep = laidOut ? getCropRect() : null;
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage(keep);
    }

    /**
     * Fits the bitmap into the view, centred, and puts the window on the kept pixels, else on a
     * crop given before, else on the whole image.
     */
    private void layoutImage(Rect keep) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0)
            return;
        imageMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        imageMatrix.invert(inverseMatrix);
        imageView.setImageMatrix(imageMatrix);
        float[] corners = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        imageMatrix.mapPoints(corners);
        overlay.setBounds(corners, getWidth(), getHeight());
        laidOut = true;
        Rect crop = keep != null ? keep : pendingCropRect;
        pendingCropRect = null;
        setCropRect(crop != null && !crop.isEmpty() ? crop : null);
    }

    /** How the cropped image is sized to the requested width and height. */
    public enum RequestSizeOptions {
        NONE,
        /** Scaled down, keeping its aspect ratio, to fit inside the requested size. */
        RESIZE_INSIDE
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** What a crop gave: the output uri or the error, and the crop geometry in bitmap pixels. */
    public static class CropResult {
        private final Uri originalUri;
        private final Uri uri;
        private final Exception error;
        private final float[] cropPoints;
        private final Rect cropRect;
        private final int rotation;
        private final Rect wholeImageRect;
        private final int sampleSize;

        public CropResult(Uri originalUri, Uri uri, Exception error, float[] cropPoints, Rect cropRect,
                          int rotation, Rect wholeImageRect, int sampleSize) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
            this.cropPoints = cropPoints;
            this.cropRect = cropRect;
            this.rotation = rotation;
            this.wholeImageRect = wholeImageRect;
            this.sampleSize = sampleSize;
        }

        public Uri getOriginalUri() { return originalUri; }
        public Uri getUri() { return uri; }
        public Exception getError() { return error; }
        public float[] getCropPoints() { return cropPoints; }
        public Rect getCropRect() { return cropRect; }
        public int getRotation() { return rotation; }
        public Rect getWholeImageRect() { return wholeImageRect; }
        public int getSampleSize() { return sampleSize; }
    }
}
