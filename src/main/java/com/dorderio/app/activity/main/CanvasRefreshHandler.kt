/*
 * Ends a canvas refresh by hiding progress, updating the toolbar and re-reading the cached items
 * into the activity.
 */
package com.dorderio.app.activity.main

internal object CanvasRefreshHandler : (DesignEditorActivity) -> Unit {
    override fun invoke(target: DesignEditorActivity) {
        target.hideProgress()
        target.updateToolbarButtons()
        target.cachedItems = target.getCachedItems()
    }
}
