/*
 * Resizes a Picasso request to the recycler's default item size with a 4dp margin, the same margin
 * the bind lambdas use when sizing rows.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Media
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeToRecyclerItemDefault
import com.squareup.picasso.RequestCreator
import app.display.dpToPxInt

object VideoThumbnailLoader : (Recycler<Media>, RequestCreator) -> Unit {
    override fun invoke(r: Recycler<Media>, it: RequestCreator) {
        it.resizeToRecyclerItemDefault(r, margin = dpToPxInt(4))
    }
}
