/*
 * Configures a Picasso request to resize the image to fit its target view, scaled so it lies fully
 * inside it.
 */
package com.dorderio.app.fragments.library

import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

internal object LogoImageFit : Function2<Recycler<*>, RequestCreator, Unit> {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        creator.fit().centerInside()
    }
}
