package com.dorderio.core.util

import androidx.core.graphics.ColorUtils

object ColorHelpers {
    /** The color with its alpha byte replaced by [alpha]. */
    @JvmStatic fun withAlpha(color: Int, alpha: Int) = ColorUtils.setAlphaComponent(color, alpha)
}

/** Tints this drawable with [color] (its tint list replaced by the single colour) and returns it. */
fun android.graphics.drawable.Drawable.applyTint(color: Int): android.graphics.drawable.Drawable =
    also { androidx.core.graphics.drawable.DrawableCompat.setTint(it, color) }
