/*
 * Applies a name typed for a library item and skips unchanged names and empty-over-empty edits.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem

internal class EditNameAction(val item: BrandKitItem, val viewHolder: BrandKitElements<BrandKitItem>.NamedElementViewHolder?, val elements: BrandKitElements<BrandKitItem>) : (String) -> Unit? {
    override fun invoke(newName: String): Unit? {
        // An empty name passes only when the old name was non-empty, e.g. clearing "Logo".
        if (newName != item.name && (newName.isNotEmpty() || !item.name.isNullOrEmpty())) {
            // Sections go through onItemNameChanged with the field locked and editing re-enabled;
            // other items are updated through EditNameSetter.
            if (item.type == "SECTION") {
                viewHolder?.setNameEditable(false)
                elements.setEditingEnabled()
                elements.onItemNameChanged(item, viewHolder, newName)
            } else {
                with(elements) {
                    item.update(block = EditNameSetter(newName))
                }
            }
        }
        return null
    }
}
