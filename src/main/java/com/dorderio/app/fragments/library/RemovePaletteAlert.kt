/*
 * Passes every constructor value through to DeletePaletteConfirmCallback unchanged.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

/**
 * Fills an alert with a Remove button that runs DeletePaletteConfirmCallback for this palette.
 */
class RemovePaletteAlert(
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val endpoint: String,
    private val palette: BrandKitPalette,
    private val context: BrandKitContext
) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(R.string.remove, DeletePaletteConfirmCallback(holder, placeholders, endpoint, palette, context))
        // The empty handler adds nothing beyond the dialog's default button behaviour.
        alert.negativeButton(android.R.string.cancel) { }
    }
}
