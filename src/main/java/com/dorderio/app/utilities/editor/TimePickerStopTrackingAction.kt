package com.dorderio.app.utilities.editor

import android.widget.TextView
import app.display.formatRelativeTime

/**
 * Runs when a drag ends: shows value as relative time, against formatReferenceTime when given, and
 * reports it as final.
 */
internal class TimePickerStopTrackingAction(
    private val tvValue: TextView?,
    private val formatReferenceTime: (() -> Long)?,
    private val value: Long,
    private val listener: (Long, Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        tvValue?.run {
            text = formatReferenceTime?.let { value.formatRelativeTime(it()) } ?: value.formatRelativeTime()
        }

        listener(value, true)
    }
}
