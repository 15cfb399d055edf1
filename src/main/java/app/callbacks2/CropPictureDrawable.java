/*
 * Zooms a recorded Picture so that the rectangle in cropRect fills the drawable's bounds.
 * prepareCanvas converts cropRect from picture units into bounds units, picks a scale factor for
 * each axis and a pivot, stores them in transform and applies them with Canvas.scale. When
 * cropRect is null the canvas is left unscaled and transform is not touched.
 */
package app.callbacks2;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;

import app.callbacks2.BasePictureDrawable;

public final class CropPictureDrawable extends BasePictureDrawable {
    /**
     * Given in picture units, since prepareCanvas divides it by the picture's width and height;
     * null turns cropping off.
     */
    public RectF cropRect;
    /**
     * Updated in place when present and allocated on first use, so after each prepareCanvas it
     * holds the last computed scale and pivot.
     */
    public CropTransformations.CropTransformation transform;

    public CropPictureDrawable(Picture picture) {
        super(picture);
    }

    @Override
    public void prepareCanvas(Canvas canvas, Picture picture, Rect rect) {
        final RectF rectF = this.cropRect;
        if (rectF != null) {
            CropTransformations cropTransformations = CropTransformations.INSTANCE;
            int iWidth = rect.width();
            int iHeight = rect.height();
            float fWidth = picture.getWidth();
            float fHeight = picture.getHeight();
            CropTransformations.CropTransformation cropTransformation = this.transform;
            // Crop rect mapped from picture coordinates into the bounds
            float fWidth2 = (iWidth * rectF.width()) / fWidth;
            float fHeight2 = (iHeight * rectF.height()) / fHeight;
            // Example: bounds 100x100, picture 200x200 and crop (0,0,100,100) give fWidth2 =
            // fHeight2 = 50 and a mapped center of (25,25).
            float fCenterX = (iWidth * rectF.centerX()) / fWidth;
            float fCenterY = (iHeight * rectF.centerY()) / fHeight;
            // The else branch runs when the mapped crop is no larger than the bounds on either
            // axis and strictly smaller on at least one. It stretches each axis on its own, which
            // in the example gives 100/50 = 2 on both axes. From here on fWidth and fHeight hold
            // scale factors, not picture sizes.
            if ((iWidth < fWidth2 || iHeight <= fHeight2) && (iWidth <= fWidth2 || iHeight < fHeight2)) {
                // The crop is larger than the bounds on at least one axis, or matches them
                // exactly. The factors are built from the ratios fWidth2/iWidth and
                // fHeight2/iHeight, and an exact match gives 1 on both axes.
                if (iWidth < fWidth2 && iHeight < fHeight2) {
                    fWidth = fHeight2 / iHeight;
                    fHeight = fWidth2 / iWidth;
                } else if (iWidth < fWidth2) {
                    fWidth = 1.0f;
                    fHeight = (fWidth2 / iWidth) / (fHeight2 / iHeight);
                } else if (iHeight < fHeight2) {
                    fWidth = (fHeight2 / iHeight) / (fWidth2 / iWidth);
                    fHeight = 1.0f;
                } else {
                    fWidth = 1.0f;
                    fHeight = 1.0f;
                }
            } else {
                fWidth = iWidth / fWidth2;
                fHeight = iHeight / fHeight2;
            }
            // Moves the pivot so that the crop's left edge lands on x = 0 after scaling by
            // iWidth/fWidth2; in the example the center becomes 25 + 0 - 25 = 0. The step is
            // skipped when the widths are equal, since the divisor would be zero, which leaves the
            // pivot at the crop center. The height step below works the same way for the top edge.
            if (iWidth != fWidth2) {
                float f = fWidth2 / 2.0f;
                fCenterX += ((fCenterX - f) * fWidth2) / (iWidth - fWidth2) - f;
            }
            if (iHeight != fHeight2) {
                float f2 = fHeight2 / 2.0f;
                fCenterY += ((fCenterY - f2) * fHeight2) / (iHeight - fHeight2) - f2;
            }
            if (cropTransformation != null) {
                cropTransformation.scaleX = fWidth;
                cropTransformation.scaleY = fHeight;
                cropTransformation.pivotX = fCenterX;
                cropTransformation.pivotY = fCenterY;
            } else {
                cropTransformation = new CropTransformations.CropTransformation(fWidth, fHeight, fCenterX, fCenterY);
            }
            this.transform = cropTransformation;
            // An identity scale skips the canvas call, but the transform has already been stored
            // either way.
            if (cropTransformation.scaleX != 1.0f || cropTransformation.scaleY != 1.0f) {
                canvas.scale(cropTransformation.scaleX, cropTransformation.scaleY, cropTransformation.pivotX, cropTransformation.pivotY);
            }
        }
    }
}
