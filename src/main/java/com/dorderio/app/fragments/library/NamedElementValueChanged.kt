package com.dorderio.app.fragments.library

import app.model.BrandKitItem

/**
 * Applies an edited name from a named row and ignores unchanged values.
 */
internal class NamedElementValueChanged(val holder: BrandKitElements<BrandKitItem>.NamedElementViewHolder, val elements: BrandKitElements<BrandKitItem>) : Function2<BrandKitItem, String, Unit> {
    override fun invoke(item: BrandKitItem, value: String) {
        // An empty value passes only if allowNameEdit is set and the old name was non-empty, e.g.
        // clearing "Header".
        if (value != item.name && (value.isNotEmpty() || holder.allowNameEdit && (!item.name.isNullOrEmpty()))) {
            // Sections use onItemNameChanged with the field locked; other items are updated
            // through NamedElementNameSetter, and the holder is passed along.
            if (item.type == "SECTION") {
                holder.setNameEditable(false)
                elements.setEditingEnabled()
                elements.onItemNameChanged(item, holder, value)
            } else {
                with(elements) {
                    item.update(holder, NamedElementNameSetter(value))
                }
            }
        }
    }
}
