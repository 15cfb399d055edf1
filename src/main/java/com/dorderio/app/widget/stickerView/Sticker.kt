package com.dorderio.app.widget.stickerView

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * An item of the [StickerView]: content of [width] x [height] placed on the view by [matrix].
 */
abstract class Sticker {
    @JvmField var id: String = UUID.randomUUID().toString()
    @JvmField val matrix = Matrix()
    @JvmField var width = 0
    @JvmField var height = 0
    @JvmField var locked = false
    @JvmField var flippedHorizontally = false
    @JvmField var flippedVertically = false
    @JvmField var startTime: Long? = null
    @JvmField var endTime: Long? = null
    @JvmField var fadeTime = 0L
    @JvmField var tag: Any? = null
    /** The alpha of the content, 0 to 255. */
    @JvmField protected var alpha = 255
    /** The opacity the content had when it was placed; [alpha] scales it. */
    @JvmField var oldOpacity = 1f
    /** The shape of the shape picker that this sticker shows, if any. */
    @JvmField var shapeId: String? = null

    private val values = FloatArray(9)

    abstract fun draw(canvas: Canvas)

    open fun getAlpha(): Int = alpha

    open fun setAlpha(alpha: Int) {
        this.alpha = alpha
    }

    open fun release() {}

    fun getId(): String = id

    /** The scale of the x axis, whatever the rotation. */
    val scale: Float
        get() {
            matrix.getValues(values)
            return sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y])
        }

    /** In degrees. */
    val rotation: Float
        get() {
            matrix.getValues(values)
            return Math.toDegrees(atan2(values[Matrix.MSKEW_X].toDouble(), values[Matrix.MSCALE_X].toDouble())).toFloat() * -1f
        }

    /** The point ([x], [y]) of the content, its centre by default, on the view. */
    fun mapPoint(x: Float? = null, y: Float? = null, dst: PointF? = null): PointF {
        val points = floatArrayOf(x ?: width / 2f, y ?: height / 2f)
        matrix.mapPoints(points)
        return (dst ?: PointF()).apply { set(points[0], points[1]) }
    }

    val mappedBounds: RectF
        get() = RectF(0f, 0f, width.toFloat(), height.toFloat()).also { matrix.mapRect(it) }

    /**
     * Mirrors the sticker about its centre: bit 1 of [direction] horizontally, bit 2 vertically.
     * With [toggle] the flags follow the flip.
     */
    fun flip(direction: Int, center: PointF? = null, toggle: Boolean = false) {
        val c = center ?: mapPoint()
        val sx = if (direction and 1 != 0) -1f else 1f
        val sy = if (direction and 2 != 0) -1f else 1f
        matrix.postScale(sx, sy, c.x, c.y)
        if (toggle) {
            if (direction and 1 != 0) flippedHorizontally = !flippedHorizontally
            if (direction and 2 != 0) flippedVertically = !flippedVertically
        }
    }

    /** Whether the point of the view lies on the content. */
    fun contains(x: Float, y: Float): Boolean {
        val inverse = Matrix()
        if (!matrix.invert(inverse)) return false
        val points = floatArrayOf(x, y)
        inverse.mapPoints(points)
        return points[0] in 0f..width.toFloat() && points[1] in 0f..height.toFloat()
    }
}
