/*
 * After an image load succeeds, stores the drawable's intrinsic width and height as the asset's
 * size and clears its justCreated flag. A failed load or a null asset changes nothing.
 */
package com.dorderio.app.fragments.library

import android.widget.ImageView
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.RecyclerViewHolder
import app.model.MediaAsset

internal class LogoImageSizeCallback(
    private val value: MediaAsset?,
    private val ivImage: ImageView
) : (RecyclerViewHolder<*>, Boolean) -> Unit {
    override fun invoke(holder: RecyclerViewHolder<*>, loaded: Boolean) {
        if (loaded) {
            value?.setSize(Size(ivImage.drawable.intrinsicWidth, ivImage.drawable.intrinsicHeight))
            value?.justCreated = false
        }
    }
}
