/*
 * Reacts to a save event. A string names an ActionOnSave constant to run, and a name that matches
 * no constant makes valueOf throw. Otherwise, a true flag calls setUndoRedoEnabled, and anything
 * else calls updateEditorState.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

class HandleActionOnSave(private val event: Event, private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        when {
            event.string != null -> activity.performActionOnSave(DesignEditorActivity.ActionOnSave.valueOf(event.string!!))
            event.flag == true -> activity.setUndoRedoEnabled()
            else -> activity.updateEditorState()
        }
    }
}
