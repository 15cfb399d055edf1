/*
 * Binds a video thumbnail row: it fixes the thumbnail height from the media size, then starts
 * loading a frame taken at 0L, resized by VideoThumbnailLoader, with ThumbnailVisibilityCallback
 * reacting to visibility.
 */
package com.dorderio.app.fragments.editor

import android.view.ViewGroup
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.getSizeForRecycler
import app.display.dpToPxInt

class VideoThumbnailBindLambda(
    private val holder: DeviceVideoPicker.VideoThumbnailViewHolder,
    private val item: Media,
    private val deviceVideoPicker: DeviceVideoPicker,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        // A fixed height is used only when both dimensions are positive; example, a 0x0 size falls
        // back to WRAP_CONTENT.
        if (item.size.width > 0 && item.size.height > 0) {
            val targetSize = deviceVideoPicker.getSizeForRecycler(
                item.size,
                margin = dpToPxInt(4)
            )
            holder.thumbnailView.layoutParams.height = targetSize.height.toInt()
        } else
            holder.thumbnailView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The layout request goes to the whole recycler view, not only the thumbnail.
        deviceVideoPicker.recyclerView.requestLayout()

        // fileUrl!! throws if the media has no file path.
        holder.loadVideoFrame(
                item.fileUrl!!, holder.thumbnailView,0L,null,holder,
                modification = { VideoThumbnailLoader(this, it) },
                fields = ThumbnailVisibilityCallback(position))
    }
}
