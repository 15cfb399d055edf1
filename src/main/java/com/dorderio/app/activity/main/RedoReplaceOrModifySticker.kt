/*
 * Redoes a replace-or-modify on the activity. It refreshes the record's scales from the stickers,
 * removes the old sticker from the view, then puts the new sticker at the record's new index. When
 * the after-element holds an SVG string and the new sticker is drawable, placement waits for an
 * SVG modification that sets that string; otherwise it happens at once. Both ways then push the
 * record as an undo action and clear the in-progress flag.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import java.lang.ref.WeakReference
import com.dorderio.app.widget.stickerView.Sticker

internal class RedoReplaceOrModifySticker(
    private val record: StickerViewEditorActivity.StickerActionRecord,
    private val newSticker: Sticker,
    private val oldSticker: Sticker?
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        record.elementAfter?.scale = newSticker.scale / 1f

        // Without an old sticker the before-element is dropped, so the record keeps no before
        // state.
        if (oldSticker != null)
            record.elementBefore?.scale = oldSticker.scale / 1f
        else
            record.elementBefore = null

        // Goes on only when there is no old sticker or it could be removed from the view
        if (record.newIndex > -1 && (oldSticker == null || activity.findViewById<StickerView>(R.id.stickerView).removeSticker(oldSticker, false, refresh = false, origin = true))) {
            val editor = WeakReference(activity)
            val svgString = record.elementAfter?.svgString
            val newMe = newSticker

            if (svgString != null && newMe is DrawableSticker) {
                newMe.modifySvg(activity.findViewById<StickerView>(R.id.stickerView), callback = RedoModifySvgCallback(record, newSticker, editor), modification = RedoConstantSvg(svgString))
            } else {
                activity.findViewById<StickerView>(R.id.stickerView).replaceAt(record.newIndex, newSticker, refresh = false, replaceItem = true)
                activity.pushUndoAction(record)
                activity.isUndoRedoInProgress = false
            }

            // The old sticker is released only after it was removed from the view.
            oldSticker?.release()
        } else {
            // Reached when the new index is negative or the old sticker could not be removed; the
            // view is left unchanged and only the flag is cleared.
            activity.isUndoRedoInProgress = false
        }
    }
}
