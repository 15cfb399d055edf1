/*
 * Background task that reads a downloaded SVG file into a string and posts it to the UI thread for
 * insertion as a sticker. Any exception while reading is logged and becomes a UI-thread failure
 * step that shows an error and completes the download.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import app.core.logThrowable
import app.core.readStream
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.FileInputStream

internal class AddOrReplaceExternalSvgStickerDownload(val file: File, val downloadId: String, val media: Media, val type: DrawableSticker.Type, val stickerToReplace: DrawableSticker?, val modify: ((DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)?, val recordReplace: Boolean) : (AnkoAsyncContext<StickerViewEditorActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<StickerViewEditorActivity>) {
        var e: Throwable? = null

        try {
            val svg = FileInputStream(file).readStream()

            // If the activity has been collected or its pending download changed, the SVG is
            // discarded silently and no failure step runs.
            if (ctx.weakRef.get()?.pendingDownloads?.get(downloadId) == media)
                ctx.uiThread(AddOrReplaceExternalSvgStickerReady(svg, media, type, stickerToReplace, downloadId, modify, recordReplace))
        } catch (ex: Throwable) {
            e = ex
            logThrowable(6, ex)
        }

        if (e != null)
            ctx.uiThread(AddOrReplaceExternalSvgStickerFailed(downloadId))
    }
}
