/*
 * Fades out the progress view, but only while the holder still flags progress as shown and the
 * placeholders are active, so running after progress was cleared has no effect.
 */
package com.dorderio.app.fragments.library

import com.dorderio.core.base.fadeOut
import com.dorderio.core.util.setVisibilityOverridable
import app.core.isActive

class ShowProgressAction(
    private val holder: BrandKitElementsWithPlaceholders<*>.PlaceholdersViewHolder<*>,
    private val placeholders: BrandKitElementsWithPlaceholders<*>
) : () -> Unit {
    override fun invoke() {
        if (holder.progressShown && placeholders.isActive) {
            holder.progressView.fadeOut()
            holder.progressView.setVisibilityOverridable(0)
        }
    }
}
