package com.dorderio.core.util

import android.view.View
import kotlin.math.roundToInt

object CommonUtils {
    @JvmStatic fun applyPadding(view: View, px: Int) = view.setPadding(px, px, px, px)
    @JvmStatic fun roundToInt(value: Double) = value.roundToInt()
}
