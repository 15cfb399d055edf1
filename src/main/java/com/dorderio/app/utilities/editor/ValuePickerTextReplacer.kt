package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import com.dorderio.core.util.parseIntegerInRange
import com.dorderio.core.util.parseIntegerUpTo
import app.display.formatInt
import kotlin.jvm.internal.Ref

internal class ValuePickerTextReplacer(
    private val dragging: Ref.BooleanRef,
    private val min: Int,
    private val manualInputMax: Int,
    private val listener: (Int, Boolean) -> Unit,
    private val seekBar: SeekBar
) : (String) -> String? {
    override fun invoke(ghostText: String): String? {
        if (dragging.element)
            return null

        // With a negative min, typed input may be negative, so it is parsed within
        // min..manualInputMax; otherwise only the upper bound applies.
        val asInt = if (min < 0)
            ghostText.parseIntegerInRange(min, manualInputMax, acceptAllDigitSequences = true)
        else
            ghostText.parseIntegerUpTo(manualInputMax)

        val formatted = asInt?.formatInt()

        // Commits only when the formatted value matches the input exactly.
        if (asInt != null && formatted == ghostText) {
            if (asInt >= min)
                // Values below min leave the seek bar as is and reach the listener clamped to min.
                seekBar.progress = asInt - min

            listener(asInt.coerceAtLeast(min), true)
        }

        return formatted
    }
}
