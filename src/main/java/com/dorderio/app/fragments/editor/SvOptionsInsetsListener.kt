/*
 * Pads only the end side by the matching system inset, the left one under RTL and otherwise the
 * right one, and only when svOptions is null.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat

private class SvOptionsInsetsListener(val svOptions: View?, val isRtl: Boolean) : (View, WindowInsetsCompat) -> Unit {
    override fun invoke(v: View, insets: WindowInsetsCompat) {
        v.setPadding(
            if (svOptions == null && isRtl) insets.systemWindowInsetLeft else 0,
            0,
            if (svOptions == null && !isRtl) insets.systemWindowInsetRight else 0,
            0
        )
    }
}
