package com.dorderio.app.fragments.editor

import android.view.ViewGroup

class ThumbnailVisibilityCallback(private val position: Int) : (DeviceVideoPicker.VideoViewHolder, Boolean) -> Unit {
    override fun invoke(holder: DeviceVideoPicker.VideoViewHolder, visible: Boolean) {
        // Skips holders recycled to another position, so a late frame cannot resize an unrelated
        // item.
        if (visible && (position == holder.currentPosition)) {
            holder.thumbnailView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.thumbnailView.requestLayout()
        }
    }
}
