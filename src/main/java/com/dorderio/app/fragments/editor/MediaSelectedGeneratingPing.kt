/*
 * Handles the result of a generating ping. On failure it reports an error to the callback. On
 * success it replaces the current part's media or inserts new media into the project, as the
 * existing-media ping does. Nothing happens without an activity.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import okhttp3.Call

private class MediaSelectedGeneratingPing(
    private val callback: (VideoPart?, Throwable?) -> Unit,
    private val replace: Boolean,
    private val currentItem: VideoPart?,
    private val uri: String,
    private val image: Boolean,
    private val fromGif: Boolean,
    private val onHeavyProcessing: (Call?) -> Unit
) : (VideoParts, Boolean) -> Unit {
    override fun invoke(parts: VideoParts, success: Boolean) {
        parts.activity?.let { activity ->
            if (!success) {
                callback(null, Exception("Ping generating for video part failed"))
            } else if (replace) {
                // A null currentItem skips the replace, and the callback is never called.
                currentItem?.replaceVideoOrImage(activity, parts.videoProject, uri, image, fromGif, onHeavyProcessing, callback)
            } else {
                val insertPosition = parts.addPosition
                // Negative positions pass unchanged; others are offset by partOffset, so 0 with
                // offset 4 becomes 4.
                parts.videoProject.addVideoOrImage(activity, uri, image, fromGif, if (insertPosition < 0) insertPosition else parts.partOffset + insertPosition, onHeavyProcessing, callback)
            }
        }
    }
}
