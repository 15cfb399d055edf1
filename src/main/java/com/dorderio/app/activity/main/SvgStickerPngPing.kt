package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.utilities.isLinkAvailable
import k7.b_2
import org.jetbrains.anko.c

internal class SvgStickerPngPing(val media: Media, val owner: StickerViewEditorActivity) : (b_2<StickerViewEditorActivity>) -> Unit {
    override fun invoke(ctx: b_2<StickerViewEditorActivity>) {
        // media.url must be set, because !! throws otherwise. The availability result is handed to
        // ctx.c.
        ctx.c(SvgStickerPngCheckResult(media.url!!.isLinkAvailable(), media, owner))
    }
}
