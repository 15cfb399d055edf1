/*
 * Applies a loaded typeface to the selected text sticker: sets its paint typeface, rebuilds its
 * layout, asks the activity to invalidate it, then redraws the sticker view.
 */
package com.dorderio.app.activity.main

import android.graphics.Typeface
import com.dorderio.invitations.R
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker

private class TypefaceApplySelectedSticker(private val selectedSticker: TextSticker, private val activity: StickerViewEditorActivity) : Function1<Typeface, Unit> {
    override fun invoke(it: Typeface) {
        selectedSticker.apply {
            paint.typeface = it
            buildLayout()
            activity.invalidateSticker(this)
        }

        activity.findViewById<StickerView>(R.id.stickerView).invalidate()
    }
}
