/*
 * Marks the palettes load as finished, setting the shared error flag on a false result, then calls
 * checkAllLoaded with the same boxes ColorLoadedCallback holds.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import kotlin.jvm.internal.Ref.BooleanRef

/**
 * The constructor takes palettesLoaded before colorsLoaded, while checkAllLoaded receives colors
 * first.
 */
class PaletteLoadedCallback(
    private val error: BooleanRef,
    private val palettesLoaded: BooleanRef,
    private val colorsLoaded: BooleanRef,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>
) : (Any?) -> Unit {
    override fun invoke(ok: Any?) {
        if (!(ok as Boolean))
            error.element = true

        palettesLoaded.element = true
        checkAllLoaded(colorsLoaded, palettesLoaded, error, holder, placeholders)
    }
}
