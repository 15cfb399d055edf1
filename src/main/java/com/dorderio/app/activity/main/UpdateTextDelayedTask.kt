/*
 * Debounced text edit: applies text to the element only if it still equals the editor's
 * pendingText when the task finally runs.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

internal class UpdateTextDelayedTask(private val text: String, private val editor: DesignEditorActivity, private val element: EditorElement) : () -> Unit {
    override fun invoke() {
        if (text == editor.pendingText) {
            element.text = text
            editor.updateElement(element)
        } // Skipped when the pending text has changed since
    }
}
