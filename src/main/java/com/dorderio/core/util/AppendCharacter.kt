/*
 * Types target into autoFill one character per run: each run appends the character at index, then
 * schedules a new instance for the next index after a delay of 20, and calls andDo after the last.
 */
package com.dorderio.core.util

import android.text.Editable
import com.dorderio.core.base.runAfterDelay

class AppendCharacter(
    private val autoFill: Editable,
    private val target: CharSequence,
    private val index: Int,
    private val andDo: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        // index must be below target.length, so an empty target cannot be started.
        autoFill.append(target[index])
        val nextIndex = index + 1
        if (nextIndex < target.length)
            runAfterDelay(20, AppendCharacter(autoFill, target, nextIndex, andDo))
        else
            andDo?.invoke()
    }
}
