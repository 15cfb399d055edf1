/*
 * Deferred focus action for a text layer that shows the keyboard for the text field if the holder
 * still shows the captured position.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.utilities.showKeyboard
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import kotlin.jvm.internal.Lambda
import app.display.ResourceHelper

internal class ViewHolderEditFocus(private val position: Int?, private val holder: Layers.ViewHolder, private val layers: Layers) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        val holderPosition = holder.adapterPosition

        // A null position never matches, so nothing happens.
        if (position != null && position == holderPosition) {
            layers.activity?.let { showKeyboard(it, holder.textField) }

            // When the field still holds the double-tap hint text, select all of it so typing
            // replaces it.
            if (holder.textField.trimmedText == ResourceHelper.getString(R.string.double_tap_on_text_to_edit))
                holder.textField.setSelection(0, holder.textField.text.length)
        }
    }
}
