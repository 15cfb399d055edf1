/*
 * Returns a sticker's media when it is a DrawableSticker; any other kind of sticker yields null.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker

private object StickerMediaSelector : Function1<Sticker, Media?> {
    override fun invoke(it: Sticker) = (it as? DrawableSticker)?.media
}
