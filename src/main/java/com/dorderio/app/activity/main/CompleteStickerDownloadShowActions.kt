/*
 * Passes a fixed list of element actions to the activity's setCachedItems, as posted to the UI
 * thread by CompleteStickerDownloadAsync.
 */
package com.dorderio.app.activity.main

import app.model.ElementActionItem

internal class CompleteStickerDownloadShowActions(val elementActions: List<ElementActionItem>) : Function1<StickerViewEditorActivity, Unit> {
    override fun invoke(it: StickerViewEditorActivity) {
        it.setCachedItems(elementActions)
    }
}
