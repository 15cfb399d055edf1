package com.dorderio.core.util

import android.view.View

object ViewBackgrounds {
    @JvmStatic fun applyBackground(view: View, drawableId: Int) = view.setBackgroundResource(drawableId)
}
