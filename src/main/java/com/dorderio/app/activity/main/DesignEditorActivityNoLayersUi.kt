/*
 * This UI-thread fallback gives the callback a new empty list, so the caller still receives a
 * result when preparation fails.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

internal class DesignEditorActivityNoLayersUi(
    private val callback: (List<EditorElement>) -> Unit
) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        callback(arrayListOf())
    }
}
