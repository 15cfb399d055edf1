/*
 * A Picasso transformation that redraws a bitmap with rounded corners. When maxWidth or maxHeight
 * is set, it scales the image to cover those limits, and it can inset the shape by a margin. key
 * encodes every parameter so differently configured results are cached apart.
 */
package app.callbacks2;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import app.core.AppLogger;
import com.squareup.picasso.Transformation;
import kotlin.jvm.internal.Intrinsics;

public final class RoundedBitmapTransformation implements Transformation {
    public final int cornerRadius;
    public final float maxWidth;
    public final float maxHeight;
    public final int margin;

    public RoundedBitmapTransformation(int cornerRadius) {
        // Mask 14 is 2|4|8, so width, height and margin all become 0 and only the radius counts.
        this(cornerRadius, 0.0F, 0.0F, 0, 14);
    }

    public RoundedBitmapTransformation(int cornerRadius, float maxWidth, float maxHeight) {
        // Mask 8 zeros only the margin and keeps both size limits.
        this(cornerRadius, maxWidth, maxHeight, 0, 8);
    }

    // Bits 2, 4 and 8 of defaults replace the matching optional argument with 0
    public RoundedBitmapTransformation(int cornerRadius, float maxWidth, float maxHeight, int margin, int defaults) {
        float width = (defaults & 2) != 0 ? 0.0F : maxWidth;
        float height = (defaults & 4) != 0 ? 0.0F : maxHeight;
        int marginValue = (defaults & 8) != 0 ? 0 : margin;
        this.cornerRadius = cornerRadius;
        this.maxWidth = width;
        this.maxHeight = height;
        this.margin = marginValue;
    }

    @Override
    public String key() {
        // Example: radius 8 with no limits gives "rounded_r8_sw0.0_sh_0.0_m0"; any new field must
        // be added here or cached results would be shared.
        return new StringBuilder().append("rounded_r").append(this.cornerRadius).append("_sw").append(this.maxWidth).append("_sh_").append(this.maxHeight).append("_m").append(this.margin).toString();
    }

    @Override
    public Bitmap transform(Bitmap source) {
        try {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            float f = this.maxWidth;
            float scale;
            // With no positive limit the image keeps its size.
            if (!(f > 0.0F) && !(this.maxHeight > 0.0F)) {
                scale = 1.0F;
            } else {
                // Takes the larger ratio so both sides reach their limits. Example: 200x100 with
                // both limits 400 gives max(2.0, 4.0) = 4.0, an 800x400 result. An unset limit
                // gives a 0 ratio and drops out.
                scale = Math.max(f / source.getWidth(), this.maxHeight / source.getHeight());
            }
            if (scale > 1.0F) {
                // Bitmap filtering is turned on only when enlarging.
                paint.setFilterBitmap(true);
            }
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // Output size is truncated to whole pixels.
            Bitmap bitmap = Bitmap.createBitmap((int) (source.getWidth() * scale), (int) (source.getHeight() * scale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            if (scale != 1.0F) {
                canvas.scale(scale, scale);
            }
            // The canvas is scaled, so margin and radius are divided by scale to come out in
            // output pixels; example scale 2 and margin 4 gives inset 2 in source units.
            float inset = this.margin / scale;
            float radius = this.cornerRadius / scale;
            RectF rectF = new RectF(inset, inset, source.getWidth() - inset, source.getHeight() - inset);
            canvas.drawRoundRect(rectF, radius, radius, paint);
            // Picasso expects the source to be recycled when a new bitmap is returned.
            if (!Intrinsics.areEqual(source, bitmap)) {
                source.recycle();
            }
            return bitmap;
        } catch (Throwable th) {
            AppLogger.logError(th);
            return source;
        }
    }
}
