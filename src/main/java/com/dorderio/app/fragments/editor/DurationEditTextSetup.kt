/*
 * Attaches DurationInputParser to a duration field so its typed text is rewritten as the user
 * edits.
 */
package com.dorderio.app.fragments.editor

import android.widget.EditText
import com.dorderio.core.util.addTextReplacer

private object DurationEditTextSetup : (EditText) -> Unit {
    override fun invoke(it: EditText) {
        it.addTextReplacer(DurationInputParser)
    }
}
