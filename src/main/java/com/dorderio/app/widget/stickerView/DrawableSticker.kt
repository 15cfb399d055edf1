/*
 * Wraps a Drawable as a sticker that can be cropped, faded and swapped for a new drawable while
 * keeping its on-screen size. sourceDrawable keeps the full uncropped drawable, and drawable is
 * the one painted: either a cropped bitmap copy or the source itself. invalidate derives width and
 * height from the crop rectangle or the source size and rebuilds drawable. replaceDrawable and
 * reset pass new sources through it. modifySvg rewrites the SVG file behind media in the
 * background and hands the parsed result to replaceDrawable on the UI thread.
 */
package com.dorderio.app.widget.stickerView

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.callbacks2.CropPictureDrawable
import app.display.ResourceHelper
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.CropTransformation
import com.dorderio.app.utilities.parseSvg
import com.dorderio.app.utilities.toastCantProcessRequest
import org.jetbrains.anko.doAsync
import com.pixplicity.sharp.Sharp
import org.jetbrains.anko.uiThread
import com.dorderio.app.widget.stickerView.Sticker
import app.core.logThrowable
import app.core.readText
import app.display.toDrawable
import java.io.File
import kotlin.math.roundToInt

class DrawableSticker(drawable: Drawable, @JvmField var media: Media, @JvmField var type: Type) : Sticker() {
    enum class Type {
        IMAGE, ELEMENT, SVG
    }

    data class VectorFill(val index: Int, var color: String, val originalOpacity: Float?, val originalStrokeOpacity: Float?)

    @JvmField var cropRect: Rect? = null

    var drawable: Drawable? = null
    var sourceDrawable: Drawable? = null
    var svgString: String? = null
    var svgColor: String? = null
    var svgOpacity: Float? = null
    var fills: List<VectorFill>? = null

    /**
     * Size starts as the drawable's intrinsic size, because cropRect is still null here.
     */
    init {
        sourceDrawable = drawable
        this.drawable = drawable

        width = drawable.intrinsicWidth
        height = drawable.intrinsicHeight
    }

    /**
     * Draw image to canvas
     *
     * @param canvas canvas
     */
    override fun draw(canvas: Canvas) {
        val drawable = drawable

        if (drawable != null) {
            canvas.save()
            canvas.concat(matrix)

            // Bounds keep their left and top but take the sticker's width and height. The
            // translate then moves that top-left corner to the origin of the sticker's matrix
            // space.
            val bounds = drawable.bounds
            bounds.right = bounds.left + width
            bounds.bottom = bounds.top + height
            drawable.bounds = bounds

            canvas.translate(-1f * drawable.bounds.left, -1f * drawable.bounds.top)

            drawable.draw(canvas)
            canvas.restore()
        }
    }

    override fun getAlpha() = alpha

    /**
     * Release resources
     */
    override fun release() {
        sourceDrawable = null
        drawable = null
    }

    /**
     * Set the image alpha
     *
     * @param alpha alpha
     */
    override fun setAlpha(alpha: Int) {
        this.alpha = alpha
        // Both drawables get alpha times oldOpacity, rounded; for example alpha 200 with
        // oldOpacity 0.5 gives 100. Both are asserted non-null, so this throws after release.
        sourceDrawable!!.alpha = (oldOpacity * alpha.toFloat()).roundToInt()
        drawable!!.alpha = (alpha.toFloat() * oldOpacity).roundToInt()
    }

    fun <T> invalidate(context: T?, andDo: ((T) -> Unit)?): DrawableSticker {
        val cropRect = cropRect

        // Size comes from the crop rectangle first, then the source's intrinsic size, then the
        // media size.
        width = cropRect?.width() ?: sourceDrawable?.intrinsicWidth ?: media.size.width.toInt()
        height = cropRect?.height() ?: sourceDrawable?.intrinsicHeight ?: media.size.height.toInt()

        // Only bitmap sources are copied into a cropped bitmap. A CropPictureDrawable source is
        // handed the rectangle and crops itself.
        if (cropRect != null && sourceDrawable is BitmapDrawable) {
            // A freshly built BitmapDrawable does not carry the sticker's fade, so alpha is
            // applied again after cropping.
            val crop = {
                val bitmap = (sourceDrawable as BitmapDrawable).bitmap
                val res = ResourceHelper.defaultResources!!
                drawable = CropTransformation(cropRect.left, cropRect.top, cropRect.width(), cropRect.height()).let {
                    BitmapDrawable(res, it.crop(bitmap, false))
                }
                drawable!!.alpha = (alpha.toFloat() * oldOpacity).roundToInt()
            }

            // Bitmap cropping runs in the background when there is a follow-up action to run afterwards
            if (context != null && andDo != null)
                // Until crop finishes, the old drawable stays in place. andDo runs on the UI
                // thread afterwards.
                context.doAsync { crop(); uiThread { andDo(it) } }
            else
                crop()
        } else {
            (sourceDrawable as? CropPictureDrawable)?.apply {
                // The existing RectF is reused when present, and a new one is allocated only on
                // the first crop.
                if (cropRect == null)
                    this.cropRect = null
                else {
                    val rect = this.cropRect
                    if (rect == null) this.cropRect = RectF(cropRect) else rect.set(cropRect)
                }

                invalidateSelf()
            }
            // The painted drawable is the source itself, uncropped or cropping itself.
            drawable = sourceDrawable

            if (context != null && andDo != null)
                // On this path andDo runs at once on the caller's thread.
                andDo(context)
        }

        return this
    }

    /**
     * @param modify a block, the return of which should be the new SVG string
     */
    fun modifySvg(view: StickerView, temporary: Boolean = false, andDo: ((StickerView, String) -> Unit)? = null, modify: (String) -> String) {
        // Non-SVG stickers are ignored, and andDo is never called for them.
        if (type != Type.SVG)
            return

        view.doAsync {
            try {
                val f = File(media.fileUrl!!)
                val oldSvg = f.inputStream().readText()
                val newSvg = modify(oldSvg)

                // andDo is posted before the file is written or parsed, so it receives the new
                // text even if a later step throws.
                if (andDo != null) uiThread { andDo(it, newSvg) }

                // With temporary set, the file is left unchanged and only the displayed drawable
                // changes.
                if (!temporary)
                    newSvg.byteInputStream().use { input -> f.outputStream().use { input.copyTo(it) } }

                // Passing true lets width and height rescale independently, since SVG text edits
                // can change the aspect ratio.
                val newDrawable = Sharp.loadString(newSvg).parseSvg()!!.toDrawable()
                uiThread { replaceDrawable(newDrawable, true); it.invalidate() }
            } catch (e: Throwable) {
                // Any failure, such as a null fileUrl or a read or parse error, is logged and
                // reported with a toast.
                logThrowable(6, e)
                uiThread { it.context?.toastCantProcessRequest() }
            }
        }
    }

    /**
     * Reuses the sticker for new media and clears all SVG state. The matrix and crop rectangle are
     * kept and rescaled by replaceDrawable against the old source size.
     */
    fun reset(drawable: Drawable, media: Media, type: Type): DrawableSticker {
        synchronized(this) {
            this.media = media
            this.type = type

            fills = null
            svgString = null
            svgColor = null
            svgOpacity = null

            replaceDrawable(drawable, false)
        }

        return this
    }

    fun replaceDrawable(drawable: Drawable, isSvg: Boolean): DrawableSticker {
        synchronized(this) {
            val width = drawable.intrinsicWidth.toFloat()
            val height = drawable.intrinsicHeight.toFloat()

            // Scale uniformly by the width ratio unless both axes are scaled separately
            val sx = (sourceDrawable?.intrinsicWidth?.toFloat() ?: media.size.width) / width
            val sy = if (isSvg) (sourceDrawable?.intrinsicHeight?.toFloat() ?: media.size.height) / height else sx

            val center = mapPoint()
            matrix.postScale(sx, sy, center.x, center.y)

            sourceDrawable = drawable
            drawable.alpha = (alpha * oldOpacity).roundToInt()

            // Media size is updated only after the ratios are computed, because they fall back to
            // the old media size when there is no source.
            media.size.width = width
            media.size.height = height

            cropRect?.set(
                (cropRect!!.left / sx).toInt(),
                (cropRect!!.top / sy).toInt(),
                (cropRect!!.right / sx).toInt(),
                (cropRect!!.bottom / sy).toInt()
            )

            // With no context, invalidate runs synchronously, so the new size and drawable are
            // ready before the lock is released.
            invalidate<Nothing>(null, null)
        }

        return this
    }
}
