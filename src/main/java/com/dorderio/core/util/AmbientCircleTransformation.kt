/*
 * Crops an image to a circle through the parent transformation and also samples its palette for a
 * color, which it passes to a callback. The ambiance is asked for four color choices in turn, and
 * the fixed fallback is used only when none of them yields a color.
 */
package com.dorderio.core.util

import android.graphics.Bitmap
import androidx.palette.graphics.Palette
import com.dorderio.core.base.runAfterDelay
import app.core.CircleTransformation

class AmbientCircleTransformation(
    key: String,
    val fallbackColor: Int,
    val ambiance: Ambiance,
    val onColorReady: (Int) -> Unit
) : CircleTransformation(key) {
    override fun transform(source: Bitmap): Bitmap
    {
        val palette = Palette.Builder(source).generate()

        // First color the ambiance finds, in order of preference, else the fallback
        val color = ambiance.pickColor(palette, 1)
            ?: ambiance.pickColor(palette, 2)
            ?: ambiance.pickColor(palette, 3)
            ?: ambiance.pickColor(palette, 4)
            ?: fallbackColor

        runAfterDelay { onColorReady(color) }

        return super.transform(source)
    }
}
