/*
 * Shows the soft keyboard for the name field through the placeholders' activity, and does nothing
 * when that activity is null.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.widget.EditTextWithOnBack

class ShowKeyboardOnEdit(
    private val placeholders: BrandKitElementsWithPlaceholders<*>,
    private val etName: EditTextWithOnBack,
) : () -> Unit {
    override fun invoke() {
        placeholders.activity?.showKeyboard(etName)
    }
}
