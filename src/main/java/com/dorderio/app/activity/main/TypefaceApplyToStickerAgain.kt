/*
 * Sets a text sticker's typeface, builds the layout before and after adding the sticker to the
 * sticker view, and finally invalidates the view so it redraws.
 */
package com.dorderio.app.activity.main

import android.graphics.Typeface
import com.dorderio.invitations.R
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker

private class TypefaceApplyToStickerAgain(private val sticker: TextSticker, private val activity: StickerViewEditorActivity) : Function1<Typeface, Unit> {
    override fun invoke(it: Typeface) {
        sticker.paint.typeface = it
        sticker.buildLayout()
        activity.findViewById<StickerView>(R.id.stickerView).addSticker(sticker)
        sticker.buildLayout()
        activity.findViewById<StickerView>(R.id.stickerView).invalidate()
    }
}
