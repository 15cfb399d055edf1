/*
 * Tells the activity that the editor has loaded, then refreshes the panel fragment if there is
 * one.
 */
package com.dorderio.app.activity.main

internal class EditorLoadedAction(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.onEditorLoaded()
        activity.panelFragment?.refresh()
    }
}
