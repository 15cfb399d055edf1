/*
 * Restores the editor: the current action becomes the head of pending actions through peek,
 * actions and saving are re-enabled, then content and editor reload.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class DesignEditorActivityReloadEditor(
    private val activity: DesignEditorActivity
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        activity.currentAction = activity.pendingActions.peek()
        activity.setActionsEnabled(true)
        activity.setSaveEnabled(true)
        activity.reloadContent(false)
        activity.reloadEditor()
    }
}
