/*
 * Loads the preview for one bound timeline row and may schedule the reorder tutorial. The preview
 * source is chosen from the item. A video file gives a frame at its source start time. Any other
 * existing file gives the image itself. A missing or null file gives the empty-cover placeholder.
 * All three branches share one BindModificationLoader, which sizes and crops the request.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.core.base.runAfterDelay
import com.dorderio.invitations.R

private class BindInvokeAction(
    private val item: VideoPart,
    private val holder: VideoParts.VideoOrImageViewHolder,
    private val parts: VideoParts,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        val onModifyL = BindModificationLoader(item)

        val file = item.file

        // A null file fails this check too and falls through to the placeholder.
        if (file?.exists() == true) {
            if (item.isVideo) {
                holder.loadVideoFrame(
                    item.path!!,
                    holder.imageView,
                    item.sourceStartTime,
                    onModify = onModifyL
                )
            } else {
                holder.loadImageFile(item.file, holder.imageView, onModify = onModifyL)
            }
        } else {
            // The filter is keyed to this position so a late callback cannot tint a row that has
            // since been rebound.
            holder.loadImageWithCaller(
                R.drawable.empty_cover,
                holder.imageView,
                caller = holder,
                onModify = onModifyL,
                onSuccess = BindLoadImageFilter(position = position)
            )
        }

        if (parts.pendingShowcase && parts.isTimelineVisible())
            // The flag and the holder's position are checked again when the delayed action runs,
            // since either may change in the meantime.
            runAfterDelay(500, BindShowcaseDelayed(parts, position, holder))
    }
}
