/*
 * Sizes the view to 48.toDp plus the bottom system-window inset and pads its bottom by that same
 * inset.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat
import app.display.toDp

object BottomInsetsListener : (View, WindowInsetsCompat) -> Unit {
    override fun invoke(v: View, insets: WindowInsetsCompat) {
        // Height and bottom padding grow together, so a 30px inset adds 30 to each.
        v.layoutParams?.let { it.height = 48.toDp + insets.systemWindowInsetBottom }
        v.setPadding(
            0,
            0,
            0,
            insets.systemWindowInsetBottom
        )
    }
}
