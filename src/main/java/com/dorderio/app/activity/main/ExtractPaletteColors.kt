/*
 * Pulls palette colors from a rendered design bitmap inside the WebView's async context and
 * returns them together with the layer colors. Palette drops any swatch that SwatchColorFilter
 * rejects. The named vibrant and muted swatches come first, then the remaining swatches in
 * population order. Both lists go to ShowColorsCommand on the UI thread, and then the bitmap is
 * recycled.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.webkit.WebView
import androidx.palette.graphics.Palette
import app.ui.SwatchColorFilter
import app.ui.SwatchPopulationComparator
import kotlin.math.max
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ExtractPaletteColors(
    private val bitmap: Bitmap,
    private val colors: List<Int>,
    private val editorBackgroundColor: Int
) : (AnkoAsyncContext<WebView>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<WebView>) {
        // The more layer colors are already known, the fewer palette colors are requested, but
        // never fewer than 25: 10 layer colors give 40, and 30 give 25. An area of -1 turns off
        // downscaling of the bitmap.
        val palette = Palette.from(bitmap).resizeBitmapArea(-1)
            .maximumColorCount(max(25, 50 - colors.size))
            .addFilter(SwatchColorFilter(editorBackgroundColor, colors))
            .generate()

        val accentColors = colors
        val paletteColors = mutableListOf<Int>()
        // Each named swatch is added only if Palette found it, always in this fixed order.
        palette.vibrantSwatch?.let { paletteColors.add(it.rgb) }
        palette.lightVibrantSwatch?.let { paletteColors.add(it.rgb) }
        palette.darkVibrantSwatch?.let { paletteColors.add(it.rgb) }
        palette.mutedSwatch?.let { paletteColors.add(it.rgb) }
        palette.lightMutedSwatch?.let { paletteColors.add(it.rgb) }
        palette.darkMutedSwatch?.let { paletteColors.add(it.rgb) }

        // The filter is evaluated lazily, so it sees the colors added while iterating
        palette.swatches.asSequence()
            .sortedWith(SwatchPopulationComparator<Palette.Swatch>())
            .filterNot(SwatchInExtractedColors(paletteColors))
            .forEach { paletteColors.add(it.rgb) }

        it.uiThread(ShowColorsCommand(accentColors, paletteColors))
        // The bitmap is recycled only after it has been fully read, and it must not be used after
        // this point.
        bitmap.recycle()
    }
}
