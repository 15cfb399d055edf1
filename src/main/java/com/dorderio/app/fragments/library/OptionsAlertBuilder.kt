/*
 * Fills an item's options dialog with a Remove button that deletes the item and a Cancel button
 * that adds no action.
 */
package com.dorderio.app.fragments.library

import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder
import app.model.BrandKitItem

internal class OptionsAlertBuilder(val elements: BrandKitElements<BrandKitItem>, val item: BrandKitItem) : (AlertBuilder<*>) -> Unit {
    override fun invoke(menu: AlertBuilder<*>) {
        with(menu) {
            positiveButton(R.string.remove, RemoveItemAction(elements, item))

            negativeButton(android.R.string.cancel, CancelOption)
        }
    }
}
