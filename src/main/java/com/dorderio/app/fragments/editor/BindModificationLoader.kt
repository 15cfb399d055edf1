/*
 * Adjusts a preview request before it runs, sizing it to the part's display size within the
 * project and adding the part's crop.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.loadRecyclerImageOrDefault
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import app.display.dp

internal class BindModificationLoader(
    private val item: VideoPart
) : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        // The recycler must be VideoParts, or this cast throws.
        val project = (recycler as VideoParts).videoProject

        val targetSize = item.getDisplaySize(project.size)

        // Applies the shared resize and default rules, with the margins converted from dp to
        // pixels.
        creator.loadRecyclerImageOrDefault(
            targetSize,
            recycler,
            cropMargin = dp(12),
            emptyCoverMaxSize = dp(24)
        )

        creator.apply {
            // A transform is added only when the part returns a crop transformation, so uncropped
            // parts load unchanged.
            item.createCropTransformation(targetSize)?.let { transform(it) }
        }
    }
}
