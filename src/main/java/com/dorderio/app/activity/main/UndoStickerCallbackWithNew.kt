/*
 * Background-task callback for an undo that also carries the new sticker. A loaded sticker is
 * passed with it to UndoReplaceOrModifySticker on the UI thread, which checks the index itself. A
 * null sticker only clears the in-progress flag.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import com.dorderio.app.widget.stickerView.Sticker

internal class UndoStickerCallbackWithNew(
    private val record: StickerViewEditorActivity.StickerActionRecord,
    private val newSticker: Sticker?
) : (AnkoAsyncContext<StickerViewEditorActivity>, Sticker?) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<StickerViewEditorActivity>, sticker: Sticker?) {
        if (sticker != null)
            ctx.uiThread { UndoReplaceOrModifySticker(record, sticker, newSticker)(it) }
        else
            ctx.weakRef.get()?.isUndoRedoInProgress = false
    }
}
