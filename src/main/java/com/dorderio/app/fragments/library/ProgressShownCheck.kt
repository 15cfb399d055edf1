/*
 * Shows the progress view with a fade-in, but only if progress is still flagged and the fragment
 * is attached. If the load has already cleared the flag, nothing appears.
 */
package com.dorderio.app.fragments.library

import android.view.View
import com.dorderio.core.base.fadeIn
import com.dorderio.core.util.setVisibilityOverridable
import app.model.BrandKitItem
import app.core.isAttached

internal class ProgressShownCheck(
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.FieldsViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>
) : () -> Unit {
    override fun invoke() {
        if (holder.progressShown && placeholders.isAttached()) {
            holder.progressView.fadeIn()
            holder.progressView.setVisibilityOverridable(View.VISIBLE)
        }
    }
}
