/*
 * Network callback for the printability request made by the print export flow. It stores the
 * project's printable flag, refreshes the caches and hands the same save action to
 * doWithCleanProject. If dismissProgress2 returns false, none of this happens.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.main.DesignEditorActivity.ActionOnSave
import com.dorderio.app.model.insertProjectIntoCaches
import com.dorderio.app.utilities.showRequestError
import org.json.JSONObject
import app.network.NetworkResult

internal class CleanProjectResponseHandler(
    private val activity: DesignEditorActivity,
    private val action: ActionOnSave
) : (NetworkResult<JSONObject>) -> Unit {
    override fun invoke(response: NetworkResult<JSONObject>) {
        val dismissed = activity.dismissProgress2()

        if (dismissed) {
            if (response.result != null) {
                val project = activity.project!!
                // A non-null flag means the PRINT branch of CleanProjectSaveAction will not send
                // this request again for this project.
                project.isPrintable = (response.result as JSONObject).getBoolean("is_printable")
                activity.insertProjectIntoCaches(project, activity.folderId, true, false)

                activity.doWithCleanProject(action, true)
            } else {
                activity.showRequestError()
            }
        }
    }
}
