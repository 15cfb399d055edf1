/*
 * Applies the result of deleting a color. On status 204 the color is removed from the palette's
 * colors, or from the context's brandKitItems when there is no palette, and the holder reloads.
 * Any other status flags a load failure and ends loading.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.brandKitItems
import app.model.BrandKitColor
import app.model.BrandKitItem
import app.network.NetworkResult

internal class RemovePaletteCallback(
    private val palette: BrandKitPalette?,
    private val color: BrandKitColor,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder
) : (NetworkResult<*>) -> Unit {
    override fun invoke(response: NetworkResult<*>) {
        if (response.status == 204) {
            val list = (palette?.colors ?: placeholders.brandKitContext.brandKitItems)
            list?.remove(color)
            holder.reload()
        } else {
            placeholders.setLoadFailed()
            holder.setLoading(false)
        }
    }
}
