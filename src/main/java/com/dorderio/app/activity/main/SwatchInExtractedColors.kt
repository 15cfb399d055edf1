/*
 * Predicate that is true when a palette swatch's exact RGB value appears in the extracted colours
 * list.
 */
package com.dorderio.app.activity.main

import androidx.palette.graphics.Palette

internal class SwatchInExtractedColors(private val extractedColors: List<Int>) : Function1<Palette.Swatch, Boolean> {
    override fun invoke(swatch: Palette.Swatch) = swatch.rgb in extractedColors
}
