package com.dorderio.app.utilities.editor

import android.widget.TextView
import app.display.formatInt

/**
 * Delayed final update after a drag: shows value and reports it as final.
 */
internal class ValuePickerStopTrackingAction(
    private val tvValue: TextView?,
    private val value: Int,
    private val listener: (Int, Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        tvValue?.run {
            text = value.formatInt()
        }

        listener(value, true)
    }
}
