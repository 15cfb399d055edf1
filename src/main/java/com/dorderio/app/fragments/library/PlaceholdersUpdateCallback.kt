/*
 * Applies a batch of loaded placeholder items. On a null map, progress stops and the load error
 * shows; otherwise the map is stored.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem

class PlaceholdersUpdateCallback(
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PlaceholdersViewHolder<BrandKitItem>,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val items = result as Map<String, BrandKitItem>?

        holder.itemViews.forEach { (key, itemView) ->
            holder.updateItemView(itemView, key, items?.get(key))
        }

        if (items != null)
            holder.setItems(items)
        else {
            holder.progressShown = false
            placeholders.showLoadError()
        }
    }
}
