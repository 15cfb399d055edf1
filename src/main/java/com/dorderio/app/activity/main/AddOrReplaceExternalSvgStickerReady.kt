/*
 * UI-thread success step for an SVG sticker download. It passes the SVG text read on the
 * background thread, together with the original media, type, replacement target, modifier and
 * replace-recording flag, to the activity's string-based add-or-replace.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import org.jetbrains.anko.AnkoAsyncContext

internal class AddOrReplaceExternalSvgStickerReady(val svg: String, val media: Media, val type: DrawableSticker.Type, val stickerToReplace: DrawableSticker?, val downloadId: String, val modify: ((DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)?, val recordReplace: Boolean) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.addOrReplaceSvgStickerFromString(svg, media, type, stickerToReplace, downloadId, modify, recordReplace)
    }
}
