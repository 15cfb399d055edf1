/*
 * After a failed load, switches the holder's image to center-crop scaling, but only while the
 * holder still shows the captured position.
 */
package com.dorderio.app.fragments.editor

import android.widget.ImageView
import kotlin.jvm.internal.Lambda

internal class ViewHolderPlaceholderCallback(private val position: Int) : Lambda<Unit>(2), (Layers.ViewHolder, Boolean) -> Unit {
    override fun invoke(holder: Layers.ViewHolder, error: Boolean) {
        if (error && holder.adapterPosition == position) {
            holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }
}
