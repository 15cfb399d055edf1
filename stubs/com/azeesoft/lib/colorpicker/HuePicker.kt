// Replacement for the azeesoft colour picker's hue slider (com.azeesoft.lib.colorpicker), not the
// library itself: a SeekBar from 0 to 360 degrees of hue over a drawn hue spectrum, written from
// this app's calls.
package com.azeesoft.lib.colorpicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

class HuePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SeekBar(context, attrs) {
    private var bitmapGenerationFailedListener: (() -> Unit)? = null
    private var scrollView: ColorPickerCompatScrollView? = null

    init {
        max = 360
        progressDrawable = ColorDrawable(Color.TRANSPARENT)
    }

    /** Called when the spectrum can't be drawn yet, as before the view has a size. */
    fun setBitmapGenerationFailedListener(listener: (() -> Unit)?) {
        bitmapGenerationFailedListener = listener
    }

    fun setColorPickerCompatScrollView(scrollView: ColorPickerCompatScrollView) {
        this.scrollView = scrollView
    }

    /** Draws the hue spectrum at the view's size as its background. */
    fun generateHueBitmap() {
        val bitmap = try {
            if (width <= 0 || height <= 0) null
            else Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888).apply {
                val hsv = floatArrayOf(0f, 1f, 1f)
                for (x in 0 until width) {
                    hsv[0] = 360f * x / width
                    setPixel(x, 0, Color.HSVToColor(hsv))
                }
            }
        } catch (e: OutOfMemoryError) {
            null
        }
        if (bitmap == null) {
            bitmapGenerationFailedListener?.invoke()
            return
        }
        background = BitmapDrawable(resources, bitmap)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        generateHueBitmap()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN)
            scrollView?.requestDisallowInterceptTouchEvent(true)
        return super.onTouchEvent(event)
    }
}
