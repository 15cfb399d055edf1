/*
 * Applies the result of a palette DELETE. On success it removes the palette from the context's
 * palette list, posts cmdBrandKitPaletteUpdated with the palette and flag set, and reloads the
 * holder. Otherwise it flags a load failure and ends loading.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.model.brandKitPalettes
import app.model.BrandKitItem
import app.network.NetworkResult

internal class DeletePaletteResultCallback(
    private val context: BrandKitContext,
    private val palette: BrandKitPalette,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>
) : (NetworkResult<*>) -> Unit {
    override fun invoke(response: NetworkResult<*>) {
        // Only 204 counts as success, so any other status, even 200, takes the failure branch.
        if (response.status == 204) {
            context.brandKitPalettes?.remove(palette)

            Event("cmdBrandKitPaletteUpdated", data = palette, flag = true).post(0L)

            holder.reload()
        } else {
            placeholders.setLoadFailed()
            holder.setLoading(false)
        }
    }
}
