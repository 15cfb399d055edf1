package com.dorderio.core.util

import androidx.core.graphics.ColorUtils

object ColorHelpers {
    /** The color with its alpha byte replaced by [alpha]. */
    @JvmStatic fun withAlpha(color: Int, alpha: Int) = ColorUtils.setAlphaComponent(color, alpha)
}
