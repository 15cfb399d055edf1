package com.dorderio.app.fragments.editor

import com.dorderio.app.Screen

/**
 * The stock stickers of the element picker: the online element picker with its sticker
 * categories; a category picked lists the library's stickers of it.
 */
class StickerPicker : OnlineElementPicker() {

    override val screen = Screen.STICKER_PICKER

    override fun fetchItems(refresh: Boolean) = if (category.isEmpty()) super.fetchItems(refresh) else markLoaded()

    override fun onLoadingStateChanged(isLoading: Boolean) {
        if (category.isNotEmpty())
            fetchElements(isLoading, "api/search/stickers", "&where[isText]=0")
        super.onLoadingStateChanged(isLoading)
    }
}
