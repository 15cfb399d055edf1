/*
 * Finishes a redo once an SVG change is done. The view puts the new sticker at the record's new
 * index. If the weakly held activity still exists, the record is pushed as an undo action and the
 * in-progress flag is cleared.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.StickerView
import java.lang.ref.WeakReference
import com.dorderio.app.widget.stickerView.Sticker

internal class RedoModifySvgCallback(
    private val record: StickerViewEditorActivity.StickerActionRecord,
    private val newSticker: Sticker,
    private val editor: WeakReference<StickerViewEditorActivity>
) : (StickerView, String) -> Unit {
    override fun invoke(view: StickerView, string: String) {
        view.replaceAt(record.newIndex, newSticker, refresh = false, replaceItem = true)
        editor.get()?.pushUndoAction(record)
        editor.get()?.isUndoRedoInProgress = false
    }
}
