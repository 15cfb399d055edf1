/*
 * Opens the soft keyboard on the holder's name field; it does nothing without a field or an
 * activity.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.utilities.showKeyboard
import app.model.BrandKitItem

internal class NamedElementEditAction(val elements: BrandKitElements<BrandKitItem>, val holder: BrandKitElements<BrandKitItem>.NamedElementViewHolder) : Function0<Unit> {
    override fun invoke() {
        elements.activity?.showKeyboard(holder.etName ?: return)
    }
}
