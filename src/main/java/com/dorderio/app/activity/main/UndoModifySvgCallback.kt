/*
 * Finishes an undo once an SVG change is done. It puts the old sticker back at the record's old
 * index and, if the weakly held activity still exists, clears the in-progress flag. Unlike the
 * redo callback, it pushes no undo action.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.StickerView
import java.lang.ref.WeakReference
import com.dorderio.app.widget.stickerView.Sticker

internal class UndoModifySvgCallback(
    private val record: StickerViewEditorActivity.StickerActionRecord,
    private val oldSticker: Sticker,
    private val editor: WeakReference<StickerViewEditorActivity>
) : (StickerView, String) -> Unit {
    override fun invoke(view: StickerView, string: String) {
        view.replaceAt(record.oldIndex, oldSticker, refresh = false, replaceItem = true)
        editor.get()?.isUndoRedoInProgress = false
    }
}
