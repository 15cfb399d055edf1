/*
 * Takes the fetched layer list for an element. A non-empty list is posted as a cmdAddLayers event,
 * and an empty one only refreshes the panel fragment if there is one.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event

internal class AddLayersResultHandler(
    private val id: String,
    private val activity: DesignEditorActivity
) : (List<EditorElement>) -> Unit {
    override fun invoke(result: List<EditorElement>) {
        if (result.isNotEmpty())
            Event("cmdAddLayers", id, data = result).post(0L)
        else
            activity.panelFragment?.refresh()
    }
}
