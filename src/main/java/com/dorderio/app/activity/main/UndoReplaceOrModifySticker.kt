/*
 * Undoes a replace-or-modify on the activity. It refreshes the record's scales, removes the new
 * sticker from the view, then restores the old sticker at the record's old index. If the
 * before-element has an SVG string and the old sticker is drawable, restoring waits for an SVG
 * modification that sets that string; otherwise it happens at once. No undo action is pushed, and
 * the in-progress flag is cleared once done or when nothing can be restored.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import java.lang.ref.WeakReference
import com.dorderio.app.widget.stickerView.Sticker

internal class UndoReplaceOrModifySticker(
    private val record: StickerViewEditorActivity.StickerActionRecord,
    private val oldSticker: Sticker,
    private val newSticker: Sticker?
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        record.elementBefore?.scale = oldSticker.scale / 1f

        // Without a new sticker the after-element is dropped from the record.
        if (newSticker != null)
            record.elementAfter?.scale = newSticker.scale / 1f
        else
            record.elementAfter = null

        // Goes on only when there is no new sticker or it could be removed from the view
        if (record.oldIndex > -1 && (newSticker == null || activity.findViewById<StickerView>(R.id.stickerView).removeSticker(newSticker, false, refresh = false, origin = true))) {
            val editor = WeakReference(activity)
            val svgString = record.elementBefore?.svgString
            val oldMe = oldSticker

            if (svgString != null && oldMe is DrawableSticker) {
                oldMe.modifySvg(activity.findViewById<StickerView>(R.id.stickerView), callback = UndoModifySvgCallback(record, oldSticker, editor), modification = UndoConstantSvg(svgString))
            } else {
                activity.findViewById<StickerView>(R.id.stickerView).replaceAt(record.oldIndex, oldSticker, refresh = false, replaceItem = true)
                activity.isUndoRedoInProgress = false
            }

            newSticker?.release()
        } else {
            // Reached when the old index is negative or the new sticker could not be removed; the
            // view is left as it is.
            activity.isUndoRedoInProgress = false
        }
    }
}
