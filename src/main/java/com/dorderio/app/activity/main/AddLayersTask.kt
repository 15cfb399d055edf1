/*
 * Fetches the layers for an element id and passes them to AddLayersResultHandler.
 */
package com.dorderio.app.activity.main

internal class AddLayersTask(
    private val activity: DesignEditorActivity,
    private val id: String
) : () -> Unit {
    override fun invoke() {
        activity.fetchLayers(id, AddLayersResultHandler(id, activity))
    }
}
