/*
 * Runs after the placeholder cover loads and tints it with the surface colour, but only on dark
 * screens.
 */
package com.dorderio.app.fragments.editor

import app.display.getViewSurfaceColor
import app.display.isDarkFragment

internal class BindLoadImageFilter(
    private val position: Int
) : (VideoParts.VideoOrImageViewHolder, Boolean) -> Unit {
    override fun invoke(holder: VideoParts.VideoOrImageViewHolder, succeeded: Boolean) {
        // A holder that is now bound to a different position is left untouched.
        if (holder.boundPosition == position) {
            // Tint the placeholder cover to match dark screens
            if (holder.recycler?.fragment?.isDarkFragment == true) {
                holder.ivPreview.setColorFilter(getViewSurfaceColor(holder.ivPreview))
            }
        }
    }
}
