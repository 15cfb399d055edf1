/*
 * Sets up each team member's avatar request. The gray person icon serves as both placeholder and
 * error image, and the image is scaled to fill its view and rounded.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.withPlaceholderAndError
import com.dorderio.invitations.R
import com.squareup.picasso.RequestCreator
import app.callbacks2.RoundedBitmapTransformation
import kotlin.jvm.internal.Lambda
import app.display.dpToPxInt

internal class TeamMemberImageLoader : Lambda<Unit>(2), (Recycler<*>, RequestCreator) -> Unit {
    companion object {
        val instance = TeamMemberImageLoader()
    }

    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        creator.withPlaceholderAndError(R.drawable.ic_person_gray_24dp)
        // Picasso needs fit() or resize() before centerCrop(). fit() waits until the target view
        // is measured and then uses its size. Rounding uses 20 dp converted to pixels.
        creator.fit()
            .centerCrop()
            .transform(RoundedBitmapTransformation(dpToPxInt(20)))
    }
}
