/*
 * Ends editing of a section row: it hides the keyboard for the name field, skipped without an
 * activity, then turns edit mode off.
 */
package com.dorderio.app.fragments.library

import app.display.hideKeyboard
import app.model.BrandKitItem

internal class SectionStopEditing(val elements: BrandKitElements<BrandKitItem>, val holder: BrandKitElements<BrandKitItem>.SectionViewHolder) : Function0<Unit> {
    override fun invoke() {
        elements.activity?.hideKeyboard(holder.etName)
        holder.enableEditing(false)
    }
}
