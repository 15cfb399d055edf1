/*
 * Handles the status of a ping for media that already exists. The media is then replaced on the
 * current part or inserted into the project, and the outcome goes to the callback. Nothing
 * happens, and the callback is not called, when the fragment has no activity. It always returns
 * false.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import java.net.HttpURLConnection
import okhttp3.Call

private class MediaSelectedExistingPing(
    private val callback: (VideoPart?, Throwable?) -> Unit,
    private val replace: Boolean,
    private val currentItem: VideoPart?,
    private val uri: String,
    private val image: Boolean,
    private val fromGif: Boolean,
    private val onHeavyProcessing: (Call?) -> Unit
) : (VideoParts, HttpURLConnection, Int?) -> Boolean {
    override fun invoke(parts: VideoParts, connection: HttpURLConnection, statusCode: Int?): Boolean {
        parts.activity?.let { activity ->
            if (statusCode != 200) {
                callback(null, Exception("Ping existing for video part failed with $statusCode"))
            } else if (replace) {
                // When currentItem is null nothing is replaced and the callback is never called.
                currentItem?.replaceVideoOrImage(activity, parts.videoProject, uri, image, fromGif, onHeavyProcessing, callback)
            } else {
                val insertPosition = parts.addPosition
                // A negative addPosition is passed unchanged. Otherwise it is shifted by
                // partOffset, so addPosition 2 with partOffset 1 inserts at 3.
                parts.videoProject.addVideoOrImage(activity, uri, image, fromGif, if (insertPosition < 0) insertPosition else parts.partOffset + insertPosition, onHeavyProcessing, callback)
            }
        }
        return false
    }
}
