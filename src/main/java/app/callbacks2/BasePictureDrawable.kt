package app.callbacks2

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Picture
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * Draws [picture] stretched over the bounds; [prepareCanvas] may first transform the canvas, as
 * the cropping subclass does.
 */
open class BasePictureDrawable(val picture: Picture) : Drawable() {

    /** Called with the canvas moved to the bounds' corner, before the picture is drawn into [bounds]. */
    open fun prepareCanvas(canvas: Canvas, picture: Picture, bounds: Rect) {}

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        if (bounds.isEmpty) return
        val count = canvas.save()
        canvas.clipRect(bounds)
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        prepareCanvas(canvas, picture, bounds)
        canvas.drawPicture(picture, Rect(0, 0, bounds.width(), bounds.height()))
        canvas.restoreToCount(count)
    }

    override fun getIntrinsicWidth() = picture.width

    override fun getIntrinsicHeight() = picture.height

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
