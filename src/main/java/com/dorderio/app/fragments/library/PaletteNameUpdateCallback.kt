/*
 * Applies the reply to a palette rename. A non-null result stores the new name, posts
 * cmdBrandKitPaletteUpdated and reloads the holder. A null result flags a load failure and ends
 * loading.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.util.setFocusableAndClearFocus
import app.model.BrandKitItem
import app.network.NetworkResult

internal class PaletteNameUpdateCallback(
    private val palette: BrandKitPalette,
    private val name: String,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val etName: EditTextWithOnBack
) : (NetworkResult<*>) -> Unit {
    override fun invoke(response: NetworkResult<*>) {
        if (response.result != null) {
            // The local name changes only after a successful reply, so a failed request keeps the
            // old name.
            palette.name = name
            Event("cmdBrandKitPaletteUpdated", palette).post(0L)
            holder.reload()
        } else {
            placeholders.setLoadFailed()
            holder.setLoading(false)
        }

        // Runs in both branches, so the name field always gives up focus.
        etName.setFocusableAndClearFocus(true)
    }
}
