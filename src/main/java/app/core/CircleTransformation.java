/*
 * Picasso transformation that crops the largest centered square from the source and paints it
 * through a clamped BitmapShader as an anti-aliased circle on a new ARGB_8888 bitmap, leaving the
 * corners transparent. key returns the constructor's string, which Picasso uses to tell results
 * apart in its cache.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

import java.util.Objects;

public class CircleTransformation implements Transformation {
    public final String key;

    @Override
    public String key() {
        return this.key;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int size = Math.min(width, height);
        // A 300x200 source gives size 200 and a crop starting at x 50, y 0.
        Bitmap output = Bitmap.createBitmap(source, (width - size) / (int) (double) 2, (height - size) / (int) (double) 2, size, size);
        // The crop may be the source itself, and output is still drawn below, so source is
        // recycled only when a separate bitmap came back.
        if (!Objects.equals(output, source)) {
            source.recycle();
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        Shader shader = new BitmapShader(output, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        canvas.drawCircle(size / (float) 2, size / (float) 2, size / (float) 2, paint);
        output.recycle();
        return bitmap;
    }

    public CircleTransformation(String key) {
        super();
        this.key = key;
    }
}
