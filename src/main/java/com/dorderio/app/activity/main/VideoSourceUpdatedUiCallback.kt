/*
 * Stores element actions computed in the background into owner.cachedItems when posted by
 * VideoSourceUpdatedAsync.
 */
package com.dorderio.app.activity.main

import app.model.ElementActionItem

class VideoSourceUpdatedUiCallback(private val elementActions: List<ElementActionItem>) : ((DesignEditorActivity) -> Unit) {
    override fun invoke(owner: DesignEditorActivity) {
            owner.cachedItems = elementActions
        }
}
