package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat
import app.display.getStartInset
import app.display.toDp

class SideInsetsListener(val isRtl: Boolean) : (View, WindowInsetsCompat) -> Unit {
    override fun invoke(v: View, insets: WindowInsetsCompat) {
        // Width is 48dp plus the start inset, so a 24px inset gives 48dp + 24px. Padding goes on
        // the start side and bottom.
        v.layoutParams?.let { it.width = 48.toDp + getStartInset(insets) }
        v.setPadding(
            if (isRtl) 0 else insets.systemWindowInsetLeft,
            0,
            if (isRtl) insets.systemWindowInsetRight else 0,
            insets.systemWindowInsetBottom
        )
    }
}
