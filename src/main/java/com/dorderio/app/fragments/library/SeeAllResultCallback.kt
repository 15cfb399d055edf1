/*
 * Takes a success flag. Loading always ends; then true puts the holder into editing, and false
 * flags a load failure on the placeholders.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem

internal class SeeAllResultCallback(
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>
) : Function1<Boolean, Unit> {
    override fun invoke(success: Boolean) {
        holder.setLoading(false)
        if (success)
            holder.setEditing(true)
        else
            placeholders.setLoadFailed()
    }
}
