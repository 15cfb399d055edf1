/*
 * Background-task callback for a redo that also carries the old sticker. A loaded sticker is
 * passed with it to RedoReplaceOrModifySticker on the UI thread, which checks the index itself. A
 * null sticker only clears the in-progress flag.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import com.dorderio.app.widget.stickerView.Sticker

internal class RedoStickerCallbackWithOld(
    private val record: StickerViewEditorActivity.StickerActionRecord,
    private val oldSticker: Sticker?
) : (AnkoAsyncContext<StickerViewEditorActivity>, Sticker?) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<StickerViewEditorActivity>, sticker: Sticker?) {
        if (sticker != null)
            ctx.uiThread { RedoReplaceOrModifySticker(record, sticker, oldSticker)(it) }
        else
            ctx.weakRef.get()?.isUndoRedoInProgress = false
    }
}
