/*
 * Background task that refreshes a video element's applicable actions against the activity held by
 * the weak reference, returning before any work if that activity is gone. The owner's element
 * actions are read on the background thread and handed to VideoSourceUpdatedUiCallback through
 * uiThread.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class VideoSourceUpdatedAsync(
    private val selectedElement: EditorElement,
    private val owner: DesignEditorActivity
) : ((AnkoAsyncContext<DesignEditorActivity>) -> Unit) {
    override fun invoke(async: AnkoAsyncContext<DesignEditorActivity>) {
            selectedElement.updateApplicableActions(async.weakRef.get() ?: return)
            async.uiThread(VideoSourceUpdatedUiCallback(owner.getElementActions()))
        }
}
