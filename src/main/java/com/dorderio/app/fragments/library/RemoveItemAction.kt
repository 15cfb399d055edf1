/*
 * Dialog button action that calls delete on the item within the scope of the elements list.
 */
package com.dorderio.app.fragments.library

import android.content.DialogInterface
import app.model.BrandKitItem

internal class RemoveItemAction(val elements: BrandKitElements<BrandKitItem>, val item: BrandKitItem) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        with(elements) { item.delete() }
    }
}
