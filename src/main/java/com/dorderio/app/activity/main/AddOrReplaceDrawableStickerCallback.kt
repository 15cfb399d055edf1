/*
 * Handles a finished sticker download for the editor activity. A decoded bitmap goes to a
 * background task that adds or replaces the drawable sticker. A null bitmap for an SVG sticker is
 * retried by reading the SVG from the downloaded file, and any other null bitmap shows a download
 * error and completes the download.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.toastPhotoDownloadError
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.doAsyncLogged
import org.jetbrains.anko.AnkoAsyncContext
import java.io.File
import kotlin.jvm.internal.Ref

internal class AddOrReplaceDrawableStickerCallback(val downloadId: Ref.ObjectRef<String>, val media: Media, val type: DrawableSticker.Type, val stickerToReplace: DrawableSticker?, val file: File, val modify: ((DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)?, val recordReplace: Boolean, val originallyBackgroundRemoved: Boolean, val cache: File) : (StickerViewEditorActivity, Bitmap?) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity, bitmap: Bitmap?) {
        // If the download id was cancelled or now maps to other media, the result is dropped
        // without completing the download.
        if (activity.pendingDownloads[downloadId.element] == media) {
            if (bitmap != null) {
                activity.doAsyncLogged(addOrReplaceDrawableStickerBitmap(media, bitmap, type, stickerToReplace, recordReplace, modify, downloadId, activity, originallyBackgroundRemoved, file, cache))
            } else if (type == DrawableSticker.Type.SVG) {
                activity.addOrReplaceSvgStickerFromFile(media, type, downloadId.element, stickerToReplace, file, modify)
            } else {
                activity.toastPhotoDownloadError()
                activity.completeStickerDownload(downloadId.element)
            }
        }
    }
}
