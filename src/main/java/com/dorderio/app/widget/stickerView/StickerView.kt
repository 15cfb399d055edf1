package com.dorderio.app.widget.stickerView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The native sticker overlay of the editor: draws its stickers in order, the last on top, and lets
 * the user select, move, scale and rotate them. Changes are reported to an
 * [OnStickerOperationListener].
 */
class StickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnStickerOperationListener {
        fun onStickerAdded(index: Int, sticker: Sticker, fromUser: Boolean, isUndo: Boolean)
        /** A first touch selects a sticker. */
        fun onStickerTapped(sticker: Sticker)
        /** A touch on the selected sticker opens its tools. */
        fun onStickerSelected(sticker: Sticker)
        /** A move, scale or rotation begins. */
        fun onStickerFocused(sticker: Sticker)
        /** A move, scale or rotation has ended. */
        fun onStickerEdited(sticker: Sticker)
        fun onStickerReordered(index: Int, newIndex: Int, sticker: Sticker, fromUser: Boolean, isUndo: Boolean)
        fun onStickerDeleted(index: Int, sticker: Sticker, fromUser: Boolean, isUndo: Boolean)
        fun onStickerDeselected()
        fun onSizeChanged(newWidth: Int, newHeight: Int)
    }

    private val stickerList = mutableListOf<Sticker>()
    private var listener: OnStickerOperationListener? = null

    val stickers: List<Sticker> get() = stickerList

    val stickerCount: Int get() = stickerList.size

    var currentSticker: Sticker? = null

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * resources.displayMetrics.density
        color = Color.rgb(0x21, 0x96, 0xF3)
    }

    private val downPoint = PointF()
    private var startDistance = 0f
    private var startAngle = 0f
    private var moved = false
    private var wasSelected = false

    init {
        setWillNotDraw(false)
    }

    fun setOnStickerOperationListener(listener: OnStickerOperationListener?) {
        this.listener = listener
    }

    fun getStickerIndex(sticker: Sticker?): Int = stickerList.indexOf(sticker)

    /**
     * Adds [sticker] on top, or puts it back at [index] when an undo restores it. A new sticker is
     * centred on the view.
     */
    fun addSticker(sticker: Sticker, index: Int = -1) {
        val restoring = index > -1
        val position = if (restoring) index.coerceAtMost(stickerList.size) else stickerList.size

        if (!restoring && width > 0 && height > 0 && sticker.width > 0 && sticker.height > 0) {
            val scale = minOf(width / 2f / sticker.width, height / 2f / sticker.height)
            sticker.matrix.setScale(scale, scale)
            sticker.matrix.postTranslate((width - sticker.width * scale) / 2f, (height - sticker.height * scale) / 2f)
        }

        stickerList.add(position, sticker)
        currentSticker = sticker
        invalidate()
        listener?.onStickerAdded(position, sticker, !restoring, restoring)
    }

    /** True when the sticker was there to remove. */
    fun removeSticker(sticker: Sticker?, fromUser: Boolean = true, isUndo: Boolean = false, refresh: Boolean = true, origin: Boolean = false): Boolean {
        val index = stickerList.indexOf(sticker)
        if (sticker == null || index < 0) return false

        stickerList.removeAt(index)
        if (currentSticker == sticker)
            currentSticker = null
        if (!origin)
            sticker.release()
        if (refresh)
            invalidate()
        listener?.onStickerDeleted(index, sticker, fromUser, isUndo)
        return true
    }

    fun moveSticker(from: Int, to: Int, fromUser: Boolean, isUndo: Boolean) {
        if (from !in stickerList.indices || to !in stickerList.indices || from == to) return
        val sticker = stickerList.removeAt(from)
        stickerList.add(to, sticker)
        invalidate()
        listener?.onStickerReordered(from, to, sticker, fromUser, isUndo)
    }

    /**
     * Puts [newSticker] in the place of [oldSticker]. With [record] the change is reported as an
     * edit, so it can be undone.
     */
    fun replace(oldSticker: Sticker?, newSticker: Sticker, record: Boolean = false) {
        val index = stickerList.indexOf(oldSticker)
        if (oldSticker == null || index < 0) return addSticker(newSticker)

        if (record)
            listener?.onStickerFocused(oldSticker)
        replaceAt(index, newSticker, refresh = true, replaceItem = true)
        oldSticker.release()
        if (record)
            listener?.onStickerEdited(newSticker)
    }

    /**
     * Sets [sticker] at [index]; [replaceItem] false inserts it there instead of replacing what
     * is there.
     */
    fun replaceAt(index: Int, sticker: Sticker, refresh: Boolean = true, replaceItem: Boolean = true) {
        val old = stickerList.getOrNull(index)
        if (replaceItem && old != null)
            stickerList[index] = sticker
        else
            stickerList.add(index.coerceIn(0, stickerList.size), sticker)
        if (currentSticker == old)
            currentSticker = sticker
        if (refresh)
            invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        listener?.onSizeChanged(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (sticker in stickerList)
            sticker.draw(canvas)

        currentSticker?.let { sticker ->
            val corners = floatArrayOf(0f, 0f, sticker.width.toFloat(), 0f, sticker.width.toFloat(), sticker.height.toFloat(), 0f, sticker.height.toFloat())
            sticker.matrix.mapPoints(corners)
            for (i in 0 until 4) {
                val j = (i + 1) % 4
                canvas.drawLine(corners[i * 2], corners[i * 2 + 1], corners[j * 2], corners[j * 2 + 1], borderPaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downPoint.set(event.x, event.y)
                moved = false
                val touched = stickerList.lastOrNull { it.contains(event.x, event.y) }
                wasSelected = touched != null && touched == currentSticker

                if (touched == null) {
                    if (currentSticker != null) {
                        currentSticker = null
                        invalidate()
                        listener?.onStickerDeselected()
                    }
                    return false
                }

                currentSticker = touched
                invalidate()
                if (!wasSelected)
                    listener?.onStickerTapped(touched)
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                startDistance = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
                startAngle = angle(event)
            }
            MotionEvent.ACTION_POINTER_UP -> if (event.pointerCount == 2) {
                val remaining = if (event.actionIndex == 0) 1 else 0
                downPoint.set(event.getX(remaining), event.getY(remaining))
            }
            MotionEvent.ACTION_MOVE -> {
                val sticker = currentSticker ?: return true
                if (sticker.locked) return true

                if (!moved && (hypot(event.x - downPoint.x, event.y - downPoint.y) > 8f || event.pointerCount > 1)) {
                    moved = true
                    listener?.onStickerFocused(sticker)
                }
                if (!moved) return true

                if (event.pointerCount > 1) {
                    val distance = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
                    val midX = (event.getX(0) + event.getX(1)) / 2f
                    val midY = (event.getY(0) + event.getY(1)) / 2f
                    if (startDistance > 0f) {
                        val factor = distance / startDistance
                        sticker.matrix.postScale(factor, factor, midX, midY)
                    }
                    val newAngle = angle(event)
                    sticker.matrix.postRotate(newAngle - startAngle, midX, midY)
                    startDistance = distance
                    startAngle = newAngle
                } else {
                    sticker.matrix.postTranslate(event.x - downPoint.x, event.y - downPoint.y)
                    downPoint.set(event.x, event.y)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val sticker = currentSticker ?: return true
                if (moved)
                    listener?.onStickerEdited(sticker)
                else if (wasSelected && event.actionMasked == MotionEvent.ACTION_UP)
                    listener?.onStickerSelected(sticker)
            }
        }
        return true
    }

    private fun angle(event: MotionEvent) =
        Math.toDegrees(atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble())).toFloat()
}
