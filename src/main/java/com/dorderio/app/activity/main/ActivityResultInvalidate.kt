/*
 * Invalidates the given drawable sticker through the editor activity and then redraws the whole
 * sticker view, in that order, each time it is invoked.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView

private class ActivityResultInvalidate(private val sticker: DrawableSticker) : Function1<StickerViewEditorActivity, Unit> {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.invalidateSticker(sticker)
        activity.findViewById<StickerView>(R.id.stickerView).invalidate()
    }
}
