/*
 * Runs on the editor activity to request one design's JSON from the web view. A failure goes to
 * PrepareLayersDesignFailed and a success to PrepareLayersJsonReceived, and both get the same
 * layers list, waiting array and callback.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import app.util.getDesignParam
import com.dorderio.app.model.EditorElement
import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject
import com.dorderio.invitations.R

class PrepareLayersActivityReceived(
    private val id: String,
    private val waiting: Array<Int>,
    private val logPrefix: String,
    private val recursionLevel: Int,
    private val layers: MutableList<EditorElement>,
    private val inSelection: Boolean,
    private val callback: (List<EditorElement>) -> Unit,
    private val asyncContext: AnkoAsyncContext<DesignEditorActivity>,
    private val restrictions: JSONObject,
    private val parentElement: EditorElement
) : (DesignEditorActivity) -> Unit {

    override fun invoke(activity: DesignEditorActivity) {
        val projectId = activity.projectId
        // getOrNull yields null when currentPage is out of range. pageId then falls back to the
        // index: with currentPage 3 and two pages, page is null and pageId is 3.
        val page = activity.project?.pages?.getOrNull(activity.currentPage)
        val pageId = page?.id ?: activity.currentPage.toLong()

        // If no web view is found, the request is skipped and neither callback runs.
        val webView = activity.findCachedViewById(R.id.webView) as WebView?

        webView?.getDesignParam(
            designId = id,
            failureCallback = PrepareLayersDesignFailed(
                id,
                projectId ?: "",
                pageId,
                waiting,
                logPrefix,
                recursionLevel,
                layers,
                inSelection,
                callback
            ),
            callback = PrepareLayersJsonReceived(
                asyncContext,
                logPrefix,
                id,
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
