/*
 * Handles the reply to creating a palette. A non-null result is parsed as a JSONObject into a
 * BrandKitPalette, added at the front of the context's palette list when that list exists,
 * announced with cmdBrandKitPaletteUpdated and shown by reloading the holder. A null result flags
 * a load failure.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.model.brandKitPalettes
import app.model.BrandKitItem
import app.network.NetworkResult
import org.json.JSONObject

internal class SeeAllPaletteCreatedCallback(
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder
) : (NetworkResult<*>) -> Unit {
    override fun invoke(response: NetworkResult<*>) {
        val result = response.result

        if (result != null) {
            BrandKitPalette(result as JSONObject).apply {
                // Index 0 keeps the newest palette first, which SeeAllNameCallback relies on when
                // it computes the next order.
                placeholders.brandKitContext.brandKitPalettes?.add(0, this)
                Event("cmdBrandKitPaletteUpdated", this).post(0L)
                holder.reload()
            }
        } else {
            placeholders.setLoadFailed()
            holder.setLoading(false)
        }
    }
}
