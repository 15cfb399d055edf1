package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.model.Event
import org.jetbrains.anko.runOnUiThread
import app.display.formatRelativeTime
import app.display.hideViewKeyboard
import kotlin.jvm.internal.Ref
import app.core.AppLogger

internal class TimePickerSeekBarListener(
    private val dragging: Ref.BooleanRef,
    private val min: Long,
    private val tvValue: TextView?,
    private val formatReferenceTime: (() -> Long)?,
    private val listener: (Long, Boolean) -> Unit,
    private val msPlacesAccuracy: Int,
    private val sendEvents: Boolean
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Programmatic progress changes are ignored unless a drag is in progress.
        if (!fromUser && !dragging.element)
            return

        (progress.toMillis(msPlacesAccuracy) + min).let { value ->
            tvValue?.clearFocus()

            tvValue?.run {
                text = formatReferenceTime?.let { value.formatRelativeTime(it()) } ?: value.formatRelativeTime()
            }

            AppLogger.logDebug("Value picker update to $value")
            // false marks the value as intermediate; the final value is sent after the drag stops.
            listener(value, false)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Set for the whole drag, so changes are handled even when fromUser is false.
        dragging.element = true
        tvValue?.hideViewKeyboard()
        // Blocks the pull-out picker while dragging; onStopTrackingTouch releases it.
        if (sendEvents) Event("cmdBlockPullOutPicker", data = true).post(0L)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        dragging.element = false
        if (sendEvents) Event("cmdBlockPullOutPicker", data = false).post(0L)

        (seekBar.progress.toMillis(msPlacesAccuracy) + min).let { value ->
            AppLogger.logDebug("Time picker update final to $value")
            // Runs on the UI thread to update the text view and send the final value.
            seekBar.context.runOnUiThread { TimePickerStopTrackingAction(tvValue, formatReferenceTime, value, listener)() }
        }
    }
}
