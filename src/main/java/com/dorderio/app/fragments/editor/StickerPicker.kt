package com.dorderio.app.fragments.editor

import com.dorderio.app.Screen

/**
 * The stock stickers of the element picker: the online element picker with its sticker
 * categories.
 */
class StickerPicker : OnlineElementPicker() {

    override val screen = Screen.STICKER_PICKER
}
