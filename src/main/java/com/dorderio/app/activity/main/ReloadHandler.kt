/*
 * After a reload, refreshes the image and toolbar, then caches the editor's current items.
 */
package com.dorderio.app.activity.main

object ReloadHandler : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        with(activity) {
            onImageUpdated()
            updateToolbarButtons()
            setCachedItems(currentItems())
        }
    }
}
