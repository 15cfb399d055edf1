/*
 * Runs in the background to turn a layer's design JSON into a full EditorElement. It swaps the new
 * element into the shared layers list in place of its placeholder, then continues into
 * prepareLayerDetails for the new element. All tasks for one preparation share the layers list,
 * the waiting array and the callback.
 */
package com.dorderio.app.activity.main

import android.content.Context
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import org.jetbrains.anko.AnkoAsyncContext
import app.core.AppLogger
import app.model.Page
import org.json.JSONObject

class PrepareLayerDetailsTask(
    private val logPrefix: String,
    private val id: String,
    private val json: String,
    private val restrictions: JSONObject,
    private val page: Page?,
    private val parentElement: EditorElement,
    private val layers: MutableList<EditorElement>,
    private val inSelection: Boolean,
    private val recursionLevel: Int,
    private val waiting: Array<Int>,
    private val callback: (List<EditorElement>) -> Unit
) : (AnkoAsyncContext<DesignEditorActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<DesignEditorActivity>) {
        var doneEarly: Throwable? = null

        try {
            // The context comes from a weak reference; if the activity is gone, casting null
            // throws and the catch below takes over.
            val layer2 = EditorElement(
                JSONObject(json),
                restrictions,
                page,
                asyncContext.weakRef.get() as Context,
                false
            )

            // The parent id and parent are taken from the placeholder, so the new element keeps
            // its place in the hierarchy.
            layer2.parentId = parentElement.parentId
            layer2.parent = parentElement

            // Elements that have a parent lose the layer-order, group and crop actions.
            if (layer2.parentId != null) {
                val actions = layer2.applicableActions.iterator()

                while (actions.hasNext()) {
                    val a = actions.next().type

                    if (a == ElementActionType.LayerOrderAll || a == ElementActionType.Group || a == ElementActionType.Crop)
                        actions.remove()
                }
            }

            // indexOf finds the placeholder by equality. If the placeholder is absent, the index
            // is -1, set throws, and control goes to the catch.
            layers[layers.indexOf(parentElement)] = layer2

            AppLogger.logDebug("$logPrefix prepareLayers layer $id now has details")

            DesignEditorActivity.Companion.prepareLayerDetails(
                asyncContext,
                logPrefix,
                id,
                inSelection,
                restrictions,
                recursionLevel,
                waiting,
                layers,
                callback,
                layer2
            )
        } catch (t: Throwable) {
            AppLogger.logThrowable(6, t)

            doneEarly = t
        }

        // After any failure, completion is checked here, because the path through
        // prepareLayerDetails did not finish.
        if (doneEarly != null)
            DesignEditorActivity.Companion.checkForCompletion(waiting, logPrefix, recursionLevel, layers, inSelection, callback)
    }
}
