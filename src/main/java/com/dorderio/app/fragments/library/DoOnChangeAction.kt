/*
 * Finishes editing a numeric field: if defaultToZero is set, a blank entry becomes a formatted
 * zero, then the field loses focus.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.util.trimmedText
import app.display.formatInt
import app.listeners2.ClearFocusRunnable

internal class DoOnChangeAction(val defaultToZero: Boolean, val et: EditTextWithOnBack) : Function0<Unit> {
    override fun invoke() {
        if (defaultToZero && et.trimmedText.isEmpty()) {
            et.setText(formatInt(0))
        }
        // Posted, so focus is cleared on a later pass of the UI message queue, not inside this
        // callback.
        et.post(ClearFocusRunnable(et))
    }
}
