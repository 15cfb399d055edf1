/*
 * Pads the bottom by the bottom inset and only one horizontal side, the right inset when isRtl and
 * otherwise the left inset.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat

class PaddingInsetsListener(val isRtl: Boolean) : (View, WindowInsetsCompat) -> Unit {
    override fun invoke(v: View, insets: WindowInsetsCompat) {
        v.setPadding(
            if (isRtl) 0 else insets.systemWindowInsetLeft,
            0,
            if (isRtl) insets.systemWindowInsetRight else 0,
            insets.systemWindowInsetBottom
        )
    }
}
