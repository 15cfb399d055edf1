/*
 * Finishes loading a selected placeholder by stopping progress, marking its key as selected and
 * redrawing its view. It then picks one of four actions from the editable flag, the manager role
 * and whether the content has a thumbnail.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import app.model.BrandKitItem
import com.dorderio.app.model.Event

class PlaceholderSelectedCallback(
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

        // Order decides the action: an editable manager with thumbnail content gets options, and
        // any other manager with thumbnail content gets a preview. A non-editable view, or a
        // non-manager with content, posts a selection event. All remaining cases are editable and
        // open the picker.
        when {
            placeholders.editable && placeholders.brandKitContext.isManager && brandKitContent != null && brandKitContent.thumbUrl.isNullOrEmpty().not() ->
                holder.showItemOptions(itemView, key, brandKitContent)
            placeholders.brandKitContext.isManager && brandKitContent != null && brandKitContent.thumbUrl.isNullOrEmpty().not() ->
                with(placeholders) { brandKitContent.openPreview() }
            !placeholders.editable || brandKitContent != null && !placeholders.brandKitContext.isManager ->
                Event("cmdBrandKitElementSelected", data = brandKitContent, extra = placeholders.brandKitContext).post(0L)
            else ->
                holder.showItemPicker(itemView, key, brandKitContent)
        }
    }
}
