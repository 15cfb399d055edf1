/*
 * Undoes a plain sticker replacement. It stores the old sticker's scale in the record and puts the
 * sticker back at the record's old index, replacing the item. It then clears the in-progress flag
 * without pushing any action.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.Sticker

internal class UndoReplaceSticker(
    private val record: StickerViewEditorActivity.StickerActionRecord,
    private val oldSticker: Sticker
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        record.elementBefore?.scale = oldSticker.scale / 1f
        activity.findViewById<StickerView>(R.id.stickerView).replaceAt(record.oldIndex, oldSticker, refresh = false, replaceItem = true)
        activity.isUndoRedoInProgress = false
    }
}
