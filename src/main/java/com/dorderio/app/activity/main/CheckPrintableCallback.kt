/*
 * Handles the printability check response: when a result is present, it stores the is_printable
 * flag on the editor's project, refreshes the project caches, then updates the toolbar buttons.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.updateProjectCaches
import app.network.NetworkResult
import org.json.JSONObject

internal class CheckPrintableCallback(
    private val activity: DesignEditorActivity
) : (NetworkResult<JSONObject>) -> Unit {
    override fun invoke(response: NetworkResult<JSONObject>) {
        response.result?.let { json ->
            val project = activity.project!!
            project.isPrintable = json.getBoolean("is_printable")
            activity.updateProjectCaches(project)
            activity.updateToolbarButtons()
        }
    }
}
