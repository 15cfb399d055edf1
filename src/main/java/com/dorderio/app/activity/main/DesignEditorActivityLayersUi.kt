/*
 * This UI-thread step passes a captured layer list to the callback and ignores the activity
 * argument that Anko supplies.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

internal class DesignEditorActivityLayersUi(
    private val callback: (List<EditorElement>) -> Unit,
    private val layers: List<EditorElement>
) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        callback(layers)
    }
}
