/*
 * Marks the colors load as finished for a palettes view, setting the shared error flag on a false
 * result before calling checkAllLoaded. The flags are boxes shared with PaletteLoadedCallback, so
 * either callback may run first.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import kotlin.jvm.internal.Ref.BooleanRef

class ColorLoadedCallback(
    private val error: BooleanRef,
    private val colorsLoaded: BooleanRef,
    private val palettesLoaded: BooleanRef,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>
) : (Any?) -> Unit {
    override fun invoke(ok: Any?) {
        if (!(ok as Boolean))
            error.element = true

        colorsLoaded.element = true
        checkAllLoaded(colorsLoaded, palettesLoaded, error, holder, placeholders)
    }
}
