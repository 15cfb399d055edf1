/*
 * Redoes a plain sticker replacement. It stores the new sticker's scale in the record and swaps
 * the sticker in at the record's new index without replacing the item. It then pushes the record
 * as an undo action and clears the in-progress flag.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.Sticker

internal class RedoReplaceSticker(
    private val record: StickerViewEditorActivity.StickerActionRecord,
    private val newSticker: Sticker
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        record.elementAfter?.scale = newSticker.scale / 1f
        activity.findViewById<StickerView>(R.id.stickerView).replaceAt(record.newIndex, newSticker, refresh = false, replaceItem = false)
        activity.pushUndoAction(record)
        activity.isUndoRedoInProgress = false
    }
}
