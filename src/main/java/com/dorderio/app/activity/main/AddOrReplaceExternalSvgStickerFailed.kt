/*
 * UI-thread failure step for an SVG sticker download: it tells the user the request failed and
 * marks the download id complete.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.toastCantProcessRequest

internal class AddOrReplaceExternalSvgStickerFailed(val downloadId: String) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.toastCantProcessRequest()
        activity.completeStickerDownload(downloadId)
    }
}
