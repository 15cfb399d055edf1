/*
 * Checks a YouTube link typed into a dialog. Text without a video id returns an error string
 * resource. Otherwise it builds a YouTube Media item with a thumbnail URL from the id, delivers it
 * and returns null.
 */
package com.dorderio.app.utilities

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.invitations.R

internal class YouTubeLinkDialogAction(
    private val andDo: ((Media) -> Unit)?,
    private val brandKitContext: BrandKitContext,
    private val flow: MediaPickingFlow
) : (String) -> Int? {
    override fun invoke(text: String): Int? {
        return when (val id = text.getYouTubeId()) {
            null -> R.string.not_a_valid_youtube_video_link
            else -> {
                val media = Media(Media.typeYouTubeVideo).apply {
                    url = text
                    thumbUrl = "https://img.youtube.com/vi/$id/mqdefault.jpg"
                    assetId = id
                    mediaId = id
                }

                // invoke returns Unit, never null, so the event is posted only when andDo is null,
                // and the two routes never both run.
                andDo?.invoke(media) ?: Event("cmdMediaSelected", data = brandKitContext, media = media, flow = flow).post(0L)

                null
            }
        }
    }
}
