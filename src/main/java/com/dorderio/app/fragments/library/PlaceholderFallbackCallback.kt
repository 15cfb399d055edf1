/*
 * Finishes loading a tapped placeholder by stopping progress, marking its key as selected and
 * redrawing the view with the loaded item, which may be null.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import app.model.BrandKitItem

class PlaceholderFallbackCallback(
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PlaceholdersViewHolder<BrandKitItem>,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val key: String,
    private val view: View
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val item = result as BrandKitItem?

        holder.progressShown = false

        placeholders.selectedKey = key
        val itemView = view as ViewGroup
        val brandKitContent = holder.updateItemView(itemView, key, item)

        // Content with a non-empty thumbnail gets the options view; without one, the picker opens
        // only when editable, and if neither case holds nothing more happens.
        when {
            brandKitContent != null && brandKitContent.thumbUrl.isNullOrEmpty().not() ->
                holder.showItemOptions(itemView, key, brandKitContent)
            placeholders.editable ->
                holder.showItemPicker(itemView, key, brandKitContent)
        }
    }
}
