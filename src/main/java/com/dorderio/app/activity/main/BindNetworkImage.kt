/*
 * Configures a Picasso request for a social target's network image. It fits the image to the view,
 * center-crops it, applies CircleTransformation with a string built from the target, and sets one
 * drawable as both placeholder and error image.
 */
package com.dorderio.app.activity.main

import app.core.CircleTransformation
import com.dorderio.app.model.SocialTarget
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.withPlaceholderAndError
import com.dorderio.invitations.R
import com.squareup.picasso.RequestCreator

internal class BindNetworkImage(private val item: SocialTarget) : (Recycler<SocialTarget>, RequestCreator) -> Unit {
    override fun invoke(p1: Recycler<SocialTarget>, p2: RequestCreator) {
        p2
            .fit()
            .centerCrop()
            .transform(CircleTransformation("network_$item"))
            .withPlaceholderAndError(R.drawable.profile_bike_circle)
    }
}
