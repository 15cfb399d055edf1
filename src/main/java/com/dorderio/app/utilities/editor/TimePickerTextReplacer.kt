package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import app.display.formatRelativeTime
import app.display.parseDateString
import app.display.Formats
import kotlin.jvm.internal.Ref
import app.core.AppLogger

internal class TimePickerTextReplacer(
    private val dragging: Ref.BooleanRef,
    private val max: Long,
    private val formatReferenceTime: (() -> Long)?,
    private val listener: (Long, Boolean) -> Unit,
    private val min: Long,
    private val seekBar: SeekBar,
    private val msPlacesAccuracy: Int
) : (String, String) -> String? {
    /**
     * Returns the text to show for the typed ghostText, or null while the seek bar is dragged so
     * that only the drag sets the value.
     */
    override fun invoke(text: String, ghostText: String): String? {
        if (dragging.element)
            return null

        val asMs = ghostText.parseDateString()?.time

        val formatted =
            if (max > 0 && (asMs ?: 0L) > max) {
                // Input above the maximum is replaced by the maximum, unless it only differs from the old text by separators
                if (ghostText != text.replace(Formats.separator().toString(), "").replace(".", "").replace(".", "")
                    && ghostText != text.replace(":", ""))
                    formatReferenceTime?.let { max.formatRelativeTime(it()) } ?: max.formatRelativeTime()
                else
                    text
            } else
                formatReferenceTime?.let { asMs?.formatRelativeTime(it()) } ?: asMs?.formatRelativeTime()

        // Only input that formats back to exactly the same text is committed; partial input leaves
        // the seek bar and listener untouched.
        if (asMs != null && formatted != null && formatted == ghostText) {
            // Values below min are not placed on the seek bar; the listener gets min instead.
            if (asMs >= min) {
                // Progress counts from min, scaled by msPlacesAccuracy.
                seekBar.progress = (asMs - min).toProgress(msPlacesAccuracy)
                AppLogger.logDebug("Time picker update final to $asMs")
                listener(asMs, true)
            } else
                listener(min, true)
        }

        return formatted
    }
}
