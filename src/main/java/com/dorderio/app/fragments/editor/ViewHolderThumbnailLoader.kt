/*
 * Sizes a Picasso thumbnail request the same way as the image loader, but disables caching and
 * builds the crop from comparisons against a saved ThumbState, so the request reflects the item's
 * current flips and rotation.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.noCache
import com.squareup.picasso.RequestCreator
import kotlin.jvm.internal.Lambda
import app.model.ThumbState

internal class ViewHolderThumbnailLoader(private val holder: Layers.ViewHolder, private val item: EditorElement, private val state: ThumbState, private val layers: Layers) : Lambda<Unit>(2), (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, rc: RequestCreator) {
        rc.resize((holder.layers.screenSize.x - holder.horizontalPadding).toInt(), (recycler.fragment as ScreenFragment).screenSize.y).centerInside()
            .noCache()

        if (item.type != ElementType.background) {
            // Flip arguments come from the state's differsHorizontally and differsVertically
            // checks on the item's current flips, and the rotation from subtractRotation applied
            // to the item's cumulative rotation in Layers.
            holder.createCropTransformation(
                item,
                state.differsHorizontally(item.flippedHorizontally),
                state.differsVertically(item.flippedVertically),
                state.subtractRotation(layers.getCumulativeRotation(item))
            )?.let { rc.transform(it) }
        }
    }
}
