/*
 * Handles a download event. Any string starts the DOWNLOAD action, but only while the activity has
 * a project. Otherwise, a true flag calls setUndoRedoEnabled, and anything else calls
 * updateEditorState.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

class HandleDownloadAction(private val event: Event, private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        when {
            event.string != null && activity.project != null -> activity.performActionOnSave(DesignEditorActivity.ActionOnSave.DOWNLOAD)
            event.flag == true -> activity.setUndoRedoEnabled()
            else -> activity.updateEditorState()
        }
    }
}
