package com.dorderio.app.fragments.editor

import com.dorderio.app.Screen

/**
 * The stock stickers of the element picker: the online element picker with its sticker
 * categories; a category picked lists the library's stickers of it.
 */
class StickerPicker : OnlineElementPicker() {

    override val screen = Screen.STICKER_PICKER

    /**
     * Without a category the stock search; with one, the library's stickers as the list is marked
     * loaded, once the licence check has set the search's providers, which the list's key holds.
     */
    override fun fetchItems(refresh: Boolean) = if (category.isEmpty()) super.fetchItems(refresh) else requestLicenseCheck { markLoaded() }

    override fun onLoadingStateChanged(isLoading: Boolean) {
        if (category.isNotEmpty())
            fetchElements(isLoading, "api/search/stickers", "&where[isText]=0")
        super.onLoadingStateChanged(isLoading)
    }

    /** A stock search whose licence check answers after a category was picked is not run. */
    override fun requestLicenseCheck(onResult: (Boolean) -> Unit) {
        val asked = category
        super.requestLicenseCheck { if (asked == category) onResult(it) }
    }
}
