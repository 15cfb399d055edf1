/*
 * Runs inside an Anko async context and, when the activity is still reachable and returns element
 * actions, posts those actions to the UI thread for caching.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

private object CompleteStickerDownloadAsync : Function1<AnkoAsyncContext<StickerViewEditorActivity>, Unit> {
    override fun invoke(doAsync: AnkoAsyncContext<StickerViewEditorActivity>) {
        // The activity is held weakly, so once it has been collected the work stops without
        // posting anything.
        doAsync.weakRef.get()?.let { dstActivity ->
            dstActivity.getElementActions()?.let { elementActions ->
                // Only refresh the shown actions when remove background availability differs
                if (!((doAsync.weakRef.get()?.items?.any { it.type == ElementActionType.RemoveBackground } == true
                        && elementActions.any { it.type == ElementActionType.RemoveBackground })
                    || (doAsync.weakRef.get()?.items?.any { it.type == ElementActionType.RemoveBackground } == false
                        && elementActions.none { it.type == ElementActionType.RemoveBackground })))
                    // Also reached when items is null, since both checks then fail; example: items
                    // holding RemoveBackground and new actions without it posts the update.
                    doAsync.uiThread(CompleteStickerDownloadShowActions(elementActions))
            }
        }
    }
}
