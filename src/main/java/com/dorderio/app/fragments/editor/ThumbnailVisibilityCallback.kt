/*
 * Callback that, once a thumbnail becomes visible, resets its height to WRAP_CONTENT, dropping the
 * fixed height set while binding.
 */
package com.dorderio.app.fragments.editor

import android.view.ViewGroup

class ThumbnailVisibilityCallback(private val position: Int) : (DeviceVideoPicker.VideoThumbnailViewHolder, Boolean) -> Unit {
    override fun invoke(holder: DeviceVideoPicker.VideoThumbnailViewHolder, visible: Boolean) {
        // The position check ignores a holder that has since been rebound to a different item.
        if (visible && (position == holder.boundPosition)) {
            holder.thumbnailView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.thumbnailView.requestLayout()
        }
    }
}
