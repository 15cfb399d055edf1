// Replacement for the AMDots library's view (com.dots.abedalkareem.amdotsview), not the library
// itself: a row of coloured dots that swell in turn while it runs, written from this app's calls.
package com.dots.abedalkareem.amdotsview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class AMDots @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private var colors: List<Int> = listOf(Color.rgb(66, 133, 244), Color.rgb(219, 68, 55), Color.rgb(244, 180, 0), Color.rgb(15, 157, 88))
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var animator: ValueAnimator? = null
    /** Which dot is largest, as a position from 0 to the number of dots. */
    private var phase = -1f

    fun setColors(colors: List<Int>) {
        this.colors = colors
        invalidate()
    }

    /** Starts the dots swelling in turn, from the first. */
    fun start() {
        stop()
        animator = ValueAnimator.ofFloat(0f, colors.size.toFloat()).apply {
            duration = 300L * colors.size
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /** Stops the animation; the dots stay, all at rest size. */
    fun stop() {
        animator?.cancel()
        animator = null
        phase = -1f
        invalidate()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dot = (24 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(dot * max(colors.size, 1), widthMeasureSpec), resolveSize(dot, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val count = colors.size
        if (count == 0) return
        val cell = width.toFloat() / count
        val radius = min(cell, height.toFloat()) / 4f
        for (i in 0 until count) {
            // The dot at the phase is drawn at twice the rest size, its neighbours in between.
            val swell = if (phase < 0) 0f else max(0f, 1f - abs(phase - i - 0.5f))
            paint.color = colors[i]
            canvas.drawCircle(cell * (i + 0.5f), height / 2f, radius * (1f + swell), paint)
        }
    }
}
