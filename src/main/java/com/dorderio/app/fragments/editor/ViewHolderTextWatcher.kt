/*
 * Text-change handler for a layer's text field that posts a cmdTextChanged event with the new text
 * and the Layers hash code.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event
import com.dorderio.invitations.R
import kotlin.jvm.internal.Lambda
import app.display.ResourceHelper

internal class ViewHolderTextWatcher(private val holder: Layers.ViewHolder, private val layers: Layers) : Lambda<Unit>(4), (CharSequence, Int, Int, Int) -> Unit {
    override fun invoke(s: CharSequence, start: Int, before: Int, count: Int) {
        // Changes made while the field is not focusable or not focused post nothing.
        if (!holder.textField.isFocusable || !holder.textField.isFocused)
            return

        Event(
            "cmdTextChanged",
            if (s.isNotEmpty()) s.toString() else ResourceHelper.getString(R.string.double_tap_on_text_to_edit),
            layers.hashCode(),
            flag = false
        ).post(0)
    }
}
