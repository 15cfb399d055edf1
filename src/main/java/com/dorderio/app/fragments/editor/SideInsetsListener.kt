package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat
import app.display.getStartInset
import app.display.toDp

class SideInsetsListener(val isRtl: Boolean) : (View, WindowInsetsCompat) -> Unit {
    override fun invoke(v: View, insets: WindowInsetsCompat) {
        // Width is 48dp plus the start inset, so a 24px inset gives 48dp + 24px. Padding goes on
        // the end side and bottom.
        v.layoutParams?.let { it.width = 48.toDp + getStartInset(insets) }
        v.setPadding(
            if (isRtl) insets.systemWindowInsetLeft else 0,
            0,
            if (isRtl) 0 else insets.systemWindowInsetRight,
            insets.systemWindowInsetBottom
        )
    }
}
