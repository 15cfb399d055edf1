/*
 * Receives a video frame bitmap, saves it as a JPEG in the cache directory, sets that file as the
 * video's thumbUrl and starts the upload. A null bitmap or any failure while saving removes
 * replaceId from backgroundIds and refreshes progress and toolbar instead.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import app.core.AppLogger
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import java.io.File

internal class UpdateRelevantVideoWithThumbnailTask(
    private val replaceId: String,
    private val video: Media,
    private val flow: MediaPickingFlow?
) : (DesignEditorActivity, Bitmap?) -> Unit {
    override fun invoke(editor: DesignEditorActivity, bitmap: Bitmap?) {
        if (bitmap != null) {
            try {
                // The fixed name means each call overwrites the previous thumbnail file.
                val file = File(editor.cacheDir, "video_thumb.jpg")
                file.outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
                video.thumbUrl = AppLogger.toUri(file).toString()
                // A null flow falls back to EDITOR_VIDEO.
                editor.uploadPhoto(video, flow ?: MediaPickingFlow.EDITOR_VIDEO)
            } catch (e: Throwable) {
                AppLogger.logThrowable(6, e)
                editor.backgroundIds.remove(replaceId)
                editor.updateProgress()
                editor.updateToolbarButtons()
            }
        } else {
            editor.backgroundIds.remove(replaceId)
            editor.updateProgress()
            editor.updateToolbarButtons()
        }
    }
}
