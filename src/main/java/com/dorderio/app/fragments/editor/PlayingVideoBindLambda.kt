/*
 * Binds a playing-video row. It sizes the holder's VideoView from the recycler's target size for
 * the media, using a 4dp margin. It then points the view at the media's local file and attaches a
 * MediaPreparedListener built from the position, holder and item.
 */
package com.dorderio.app.fragments.editor

import android.view.ViewGroup
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.getSizeForRecycler
import app.display.dpToPxInt
import app.editor.MediaPreparedListener
import app.core.toUri
import java.io.File

class PlayingVideoBindLambda(
    private val deviceVideoPicker: DeviceVideoPicker,
    private val item: Media,
    private val holder: DeviceVideoPicker.PlayingVideoViewHolder,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        val targetSize = deviceVideoPicker.getSizeForRecycler(
            item.size,
            margin = dpToPxInt(4)
        )

        // Both dimensions test only the target width: example, a target width of 0 makes width and
        // height WRAP_CONTENT even if the target height is positive.
        holder.videoView.layoutParams.width = if (targetSize.width > 0) targetSize.width.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
        holder.videoView.layoutParams.height = if (targetSize.width > 0) targetSize.height.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
        holder.videoView.requestLayout()

        // fileUrl!! throws if the media has no file path.
        holder.videoView.setVideoURI(File(item.fileUrl!!).toUri())
        holder.videoView.setOnPreparedListener(MediaPreparedListener(position, holder, item))
    }
}
