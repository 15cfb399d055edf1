/*
 * Applies the outcome of a palette color update. A non-null result copies the edited clone's color
 * code onto the original and redraws the palettes; otherwise the load error is shown and the
 * holder's progress flag is cleared.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitColor
import app.model.BrandKitItem
import app.network.NetworkResult

class PaletteUpdateCallback(
    private val original: BrandKitColor,
    private val clone: BrandKitColor,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val update = result as NetworkResult<*>

        if (update.result != null) {
            original.colorCode = clone.colorCode
            holder.refreshPalettes()
        } else {
            placeholders.showLoadError()
            holder.progressShown = false
        }
    }
}
