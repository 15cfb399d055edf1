/*
 * Sets up preview requests to be served only from Picasso's caches, never from the network, and
 * resized to the display.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeToDisplay
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

internal object LoadPreviewNetworkPolicy : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        creator
            .networkPolicy(NetworkPolicy.OFFLINE)
            .resizeToDisplay()
    }
}
