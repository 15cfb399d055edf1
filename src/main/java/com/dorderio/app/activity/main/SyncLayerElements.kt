/*
 * Swaps the activity's elements and selected elements for the updated layers with the same id,
 * keeping any element that has no match. It then posts cmdShowLayers with the layers and the new
 * element list.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event

class SyncLayerElements(private val activity: DesignEditorActivity) : (List<EditorElement>) -> Unit {
    override fun invoke(layers: List<EditorElement>) {
        // Matching by id with firstOrNull means a duplicate id uses its first layer, and layers
        // that are not already among the elements are never added.
        activity.elements = activity.elements.map { element -> layers.firstOrNull { it.id == element.id } ?: element }
        activity.selectedElements = activity.selectedElements.map { element -> layers.firstOrNull { it.id == element.id } ?: element }

        Event(
            command = "cmdShowLayers",
            data = layers,
            extra = activity.elements,
            flag = false,
        ).post(0L)
    }
}
