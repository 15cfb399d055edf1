/*
 * Sets up a Picasso request to scale into the target view's measured bounds, keeping the whole
 * image visible; the recycler is unused.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

internal object LoadImageFit : Function2<Recycler<*>, RequestCreator, Unit> {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        creator.fit().centerInside()
    }
}
