/*
 * Background-task callback for an undo. With a loaded sticker and a non-negative old index, it
 * runs UndoReplaceSticker on the UI thread. Otherwise it only clears the in-progress flag, if the
 * activity is still alive.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import com.dorderio.app.widget.stickerView.Sticker

internal class UndoStickerCallback(
    private val record: StickerViewEditorActivity.StickerActionRecord
) : (AnkoAsyncContext<StickerViewEditorActivity>, Sticker?) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<StickerViewEditorActivity>, sticker: Sticker?) {
        if (sticker != null && record.oldIndex > -1)
            ctx.uiThread { UndoReplaceSticker(record, sticker)(it) }
        else
            ctx.weakRef.get()?.isUndoRedoInProgress = false
    }
}
