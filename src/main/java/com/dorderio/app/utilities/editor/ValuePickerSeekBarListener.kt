package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.core.base.runAfterDelay
import app.display.formatInt
import app.display.hideViewKeyboard
import kotlin.jvm.internal.Ref
import app.core.AppLogger

/**
 * @param min Offset added to the progress of the [SeekBar] to get the picked value.
 */
class ValuePickerSeekBarListener(
    private val min: Int,
    private val dragging: Ref.BooleanRef,
    private val tvValue: TextView?,
    private val maxUpdatesPerSecond: Int,
    private val listener: (Int, Boolean) -> Unit,
    private val sendEvents: Boolean
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Time of the last value passed to the listener, used to throttle updates while dragging.
     */
    private var lastUpdateMs = 0L

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val nowMs = System.currentTimeMillis()

        val value = progress + min

        // Programmatic changes skip the throttle and go straight to the listener.
        if (fromUser || dragging.element) {
            tvValue?.clearFocus()
            tvValue?.text = value.formatInt()

            // The text view updates every time, but the listener at most maxUpdatesPerSecond
            // times, e.g. 20 allows one every 50 ms; 0 or less disables throttling.
            if (maxUpdatesPerSecond <= 0 || nowMs - lastUpdateMs >= 1000 / maxUpdatesPerSecond)
                updateValue(value, nowMs, this, listener, false)
        } else
            updateValue(value, nowMs, this, listener, true)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        dragging.element = true
        tvValue?.hideViewKeyboard()
        if (sendEvents) Event("cmdBlockPullOutPicker", data = true).post(0L)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        dragging.element = false
        if (sendEvents) Event("cmdBlockPullOutPicker", data = false).post(0L)
        val value = seekBar.progress + min
        AppLogger.logDebug("Value picker update final to $value")
        // Sent at once as intermediate, then as final after one throttle interval, e.g. 50 ms at
        // 20 updates per second.
        listener(value, false)
        runAfterDelay(
            if (maxUpdatesPerSecond > 0) 1000L / maxUpdatesPerSecond else 0L,
            ValuePickerStopTrackingAction(tvValue, value, listener)
        )
    }

    companion object {
        /**
         * Records nowMs as the last update time before notifying, so the throttle interval counts
         * from this call.
         */
        internal fun updateValue(
            value: Int,
            nowMs: Long,
            owner: ValuePickerSeekBarListener,
            listener: (Int, Boolean) -> Unit,
            fromUser: Boolean
        ) {
            AppLogger.logDebug("Value picker update to $value (${nowMs - owner.lastUpdateMs}ms since last update)")
            owner.lastUpdateMs = nowMs
            listener(value, fromUser)
        }
    }
}
