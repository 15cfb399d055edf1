// Replacement for the azeesoft colour picker's saturation/value square
// (com.azeesoft.lib.colorpicker), not the library itself, written from this app's calls:
// saturation grows to the right and value upwards, for the hue set on it; a touch picks the
// colour under it.
package com.azeesoft.lib.colorpicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class SatValPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val hsv = floatArrayOf(0f, 1f, 1f)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private var onColorSelected: ((color: Int, hexVal: String?) -> Unit)? = null
    private var canUpdateHexVal = true
    private var scrollView: ColorPickerCompatScrollView? = null

    /** [hexVal] is the colour as RRGGBB, or null while hex updates are switched off. */
    fun setOnColorSelectedListener(listener: ((color: Int, hexVal: String?) -> Unit)?) {
        onColorSelected = listener
    }

    /** Switches hex values in the listener off until the user next touches the picker. */
    fun setCanUpdateHexVal(canUpdate: Boolean) {
        canUpdateHexVal = canUpdate
    }

    fun setColorPickerCompatScrollView(scrollView: ColorPickerCompatScrollView) {
        this.scrollView = scrollView
    }

    fun setSaturationAndValue(saturation: Float, value: Float, notify: Boolean) {
        hsv[1] = saturation.coerceIn(0f, 1f)
        hsv[2] = value.coerceIn(0f, 1f)
        invalidate()
        if (notify) notifyColor()
    }

    /** Shows the square for [hue] (degrees) and reports the colour at the current point. */
    fun setHue(hue: Float) {
        hsv[0] = hue.coerceIn(0f, 360f)
        paint.shader = null
        invalidate()
        notifyColor()
    }

    private fun notifyColor() {
        val color = Color.HSVToColor(hsv)
        onColorSelected?.invoke(color, if (canUpdateHexVal) String.format("%06X", color and 0xFFFFFF) else null)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        paint.shader = null
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        if (paint.shader == null) {
            val saturation = LinearGradient(0f, 0f, width.toFloat(), 0f, Color.WHITE, Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f)), Shader.TileMode.CLAMP)
            val value = LinearGradient(0f, 0f, 0f, height.toFloat(), Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP)
            paint.shader = ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY)
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        markerPaint.color = if (hsv[2] > 0.5f) Color.BLACK else Color.WHITE
        canvas.drawCircle(hsv[1] * width, (1 - hsv[2]) * height, 8 * resources.displayMetrics.density, markerPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                scrollView?.requestDisallowInterceptTouchEvent(true)
                canUpdateHexVal = true
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {}
            else -> return super.onTouchEvent(event)
        }
        if (width > 0 && height > 0)
            setSaturationAndValue(event.x / width, 1 - event.y / height, true)
        return true
    }
}
