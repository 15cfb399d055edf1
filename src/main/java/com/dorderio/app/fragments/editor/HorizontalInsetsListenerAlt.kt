/*
 * Pads the view left and right by the system-window insets, resetting its top and bottom padding
 * to zero on every call.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat

object HorizontalInsetsListenerAlt : (View, WindowInsetsCompat) -> Unit {
    override fun invoke(v: View, insets: WindowInsetsCompat) {
        v.setPadding(
            insets.systemWindowInsetLeft,
            0,
            insets.systemWindowInsetRight,
            0
        )
    }
}
