/*
 * Background task that tests whether the media URL answers as a link and hands the boolean to the
 * UI thread; the media's url must be non-null, or the !! throws.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.utilities.isLinkAvailable
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class SvgStickerPngPing(val media: Media, val owner: StickerViewEditorActivity) : (AnkoAsyncContext<StickerViewEditorActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<StickerViewEditorActivity>) {
        ctx.uiThread(SvgStickerPngCheckResult(media.url!!.isLinkAvailable(), media, owner))
    }
}
