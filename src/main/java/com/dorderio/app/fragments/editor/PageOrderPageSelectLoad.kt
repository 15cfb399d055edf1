/*
 * Picasso tweak that scales each image to fit its target view, centered inside it.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

object PageOrderPageSelectLoad : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(r: Recycler<*>, creator: RequestCreator) {
        creator.fit().centerInside()
    }
}
