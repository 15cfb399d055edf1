/*
 * Runs on Anko's background thread to turn a picked photo into a resized temporary file,
 * base64-encode it, delete the file and pass the string to UpdateImageWithPhoto on the UI thread.
 * While the work is underway, base64UploadId is held in the activity's backgroundIds, and any
 * throwable removes it and reports through ReloadFailureHandler. If the activity has already been
 * collected, nothing runs.
 */
package com.dorderio.app.activity.main

import app.core.AppLogger
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.fileNameSuffix
import com.dorderio.app.utilities.base64FromImageFile
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class UpdateRelevantImageWithPhotoTask(
    private val photo: Media,
    private val base64UploadId: String,
    private val flow: MediaPickingFlow,
    private val editor: DesignEditorActivity,
    private val justLicensed: Boolean
) : (AnkoAsyncContext<DesignEditorActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<DesignEditorActivity>) {
        try {
            // The activity is only weakly referenced, so a destroyed editor turns the whole task
            // into a no-op.
            ctx.weakRef.get()?.let { activity ->
                val file = EditorUploader.getRightlySizedImgFromAssetWithFilename(
                    activity,
                    photo,
                    EditorUploader.PhotoResizingLogic.Base64Thumb,
                    "transient${photo.fileNameSuffix()}"
                )

                // A null or nonexistent file skips encoding and goes to FileMissingHandler on the
                // UI thread.
                file?.takeIf { it.exists() }?.let { file ->
                    ctx.weakRef.get()?.backgroundIds?.add(base64UploadId)

                    ctx.uiThread(CanvasRefreshHandler)

                    val base64Image = base64FromImageFile(file)
                    // The temporary file is deleted only after a successful encode; an exception
                    // while encoding leaves it on disk.
                    file.delete()

                    ctx.uiThread(UpdateImageWithPhoto(flow, photo, base64Image, editor, justLicensed, base64UploadId))
                } ?: ctx.uiThread(FileMissingHandler)
            }
        } catch (e: Throwable) {
            AppLogger.logError(Exception("update image with photo failed", e))
            // remove reports whether the id was still there; a collected activity gives null,
            // treated as false.
            val itemStillPresent = ctx.weakRef.get()?.backgroundIds?.remove(base64UploadId)
            ctx.uiThread(ReloadFailureHandler(itemStillPresent ?: false, e))
        }
    }
}
