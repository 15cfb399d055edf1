package com.dorderio.app.activity.main

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.c
import sticker.Sticker

internal class UndoStickerCallbackWithNew(
    private val record: StickerViewEditorActivity.StickerActionRecord,
    private val newSticker: Sticker?
) : (AnkoAsyncContext<StickerViewEditorActivity>, Sticker?) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<StickerViewEditorActivity>, sticker: Sticker?) {
        // Only a null sticker aborts here. The oldIndex check is made later, in
        // UndoReplaceOrModifySticker.
        if (sticker != null)
            ctx.c { UndoReplaceOrModifySticker(record, sticker, newSticker)(it) }
        else
            ctx.weakRef.get()?.isUndoRedoInProgress = false
    }
}
