/*
 * Background task that parses a design's JSON into a root EditorElement and starts layer
 * collection from it. The collected layers reach the callback on the UI thread through
 * DesignEditorActivityLayersReady. Any throwable is logged and answered with an empty list on the
 * UI thread.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import app.core.AppLogger
import app.model.Page
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject

internal class DesignEditorActivityPrepareLayersAsync(
    private val id: String,
    private val json: String,
    private val owner: DesignEditorActivity,
    private val page: Page,
    private val callback: (List<EditorElement>) -> Unit
) : (AnkoAsyncContext<DesignEditorActivity>) -> Unit {
    override fun invoke(async: AnkoAsyncContext<DesignEditorActivity>) {
        try {
            // async.weakRef.get() can be null once the activity is gone, and that null is passed
            // straight into the element.
            val element = EditorElement(JSONObject(json), owner.elementDict, page, async.weakRef.get(), false)
            // Collection is seeded with a list that holds only the root element, which is also
            // passed as the starting element.
            DesignEditorActivity.collectLayers(async, arrayListOf(element), true, owner.elementDict, element, 0,
                DesignEditorActivityLayersReady(async, callback))
        } catch (t: Throwable) {
            AppLogger.logThrowable(6, t)
            async.uiThread(DesignEditorActivityNoLayersUi(callback))
        }
    }
}
