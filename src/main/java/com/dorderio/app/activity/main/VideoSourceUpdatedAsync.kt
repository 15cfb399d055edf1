package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import concurrent.AsyncContext
import org.jetbrains.anko.c

class VideoSourceUpdatedAsync(
    private val selectedElement: EditorElement,
    private val owner: DesignEditorActivity
) : ((AsyncContext<DesignEditorActivity>) -> Unit) {
    override fun invoke(async: AsyncContext<DesignEditorActivity>) {
            // If the weak reference is cleared, stop before computing actions, and leave
            // cachedItems unchanged.
            selectedElement.updateApplicableActions(async.weakRef.get() ?: return)
            async.c(VideoSourceUpdatedUiCallback(owner.getElementActions()))
        }
}
