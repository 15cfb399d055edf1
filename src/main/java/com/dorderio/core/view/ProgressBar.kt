package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet

/** The app's progress bar, whose color can be set in one call. */
open class ProgressBar : android.widget.ProgressBar {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Tints the indicator and the progress with [color]. */
    fun setColor(color: Int) {
        ColorStateList.valueOf(color).let {
            indeterminateTintList = it
            progressTintList = it
        }
    }
}
