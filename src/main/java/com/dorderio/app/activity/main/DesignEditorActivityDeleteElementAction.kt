/*
 * Function object that, when invoked, removes one editor element from the activity as a user
 * action and then clears the selection.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda

internal class DesignEditorActivityDeleteElementAction(
    private val activity: DesignEditorActivity,
    private val editorElement: EditorElement
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        activity.removeElement(editorElement, userAction = true)
        activity.clearSelection()
    }
}
