/*
 * Failure handler for fetching a design's layers. It logs a warning naming the design id, project
 * and page, then calls the callback with an empty list so the caller still gets an answer.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import app.core.AppLogger

internal class FetchLayersDesignFailed(
    private val id: String,
    private val activity: DesignEditorActivity,
    private val pageId: Long,
    private val callback: (List<EditorElement>) -> Unit
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        AppLogger.logWarning("AppBridge.design.get('$id') failed for project ${activity.projectId} and design $pageId")
        callback(arrayListOf())
    }
}
