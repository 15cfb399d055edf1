/*
 * Receives a design's JSON and hands it, along with the shared preparation state, to a
 * PrepareLayerDetailsTask that runs in the background.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.doAsyncLogged
import org.jetbrains.anko.AnkoAsyncContext
import app.model.Page
import org.json.JSONObject

class PrepareLayersJsonReceived(
    private val asyncContext: AnkoAsyncContext<DesignEditorActivity>,
    private val logPrefix: String,
    private val id: String,
    private val restrictions: JSONObject,
    private val page: Page?,
    private val parentElement: EditorElement,
    private val layers: MutableList<EditorElement>,
    private val inSelection: Boolean,
    private val recursionLevel: Int,
    private val waiting: Array<Int>,
    private val callback: (List<EditorElement>) -> Unit
) : (String) -> Unit {

    override fun invoke(json: String) {
        // The activity is read from the weak reference. If it has been collected, no task is
        // scheduled and no completion check runs for this element.
        asyncContext.weakRef.get()?.doAsyncLogged(
            PrepareLayerDetailsTask(
                logPrefix,
                id,
                json,
                restrictions,
                page,
                parentElement,
                layers,
                inSelection,
                recursionLevel,
                waiting,
                callback
            )
        )
    }
}
