/*
 * Handles the reply to creating a color. A non-null result is parsed as a JSONObject into a
 * BrandKitColor, marked just created, inserted at index 0 of the palette's colors (or of the
 * context's brandKitItems when there is no palette), and then the holder reloads. A null result
 * flags a load failure and ends loading.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.brandKitItems
import app.model.BrandKitColor
import app.model.BrandKitItem
import app.network.NetworkResult
import org.json.JSONObject

internal class AddPaletteCallback(
    private val palette: BrandKitPalette?,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder
) : (NetworkResult<*>) -> Unit {
    override fun invoke(response: NetworkResult<*>) {
        val result = response.result

        if (result != null) {
            BrandKitColor(result as JSONObject).apply {
                justCreated = true
                // A null palette gives paletteId 0L.
                paletteId = palette?.paletteId ?: 0L
                (palette?.colors ?: placeholders.brandKitContext.brandKitItems)?.add(0, this)
                holder.reload()
            }
        } else {
            placeholders.setLoadFailed()
            holder.setLoading(false)
        }
    }
}
