/*
 * Handles a failed design lookup by logging the ids and running the completion check, so the
 * element counts as done without details.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import app.core.AppLogger

class PrepareLayersDesignFailed(
    private val id: String,
    private val projectId: String,
    private val pageId: Long,
    private val waiting: Array<Int>,
    private val logPrefix: String,
    private val recursionLevel: Int,
    private val layers: MutableList<EditorElement>,
    private val inSelection: Boolean,
    private val callback: (List<EditorElement>) -> Unit
) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        // The throwable itself is not logged; only the design id, the project id and the page id
        // are.
        AppLogger.logWarning("AppBridge.design.get('$id') failed for project $projectId and design $pageId")

        DesignEditorActivity.Companion.checkForCompletion(waiting, logPrefix, recursionLevel, layers, inSelection, callback)
    }
}
