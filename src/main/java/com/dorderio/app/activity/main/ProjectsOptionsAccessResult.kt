/*
 * Takes the outcome of an access check and either shows the project's options with the earlier
 * response's result or hides progress and shows a request error.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.utilities.showRequestError
import kotlin.jvm.internal.Lambda
import app.model.Campaign
import app.network.NetworkResult
import org.json.JSONObject

/** Part of [Projects.cellMorePress]. */
internal class ProjectsOptionsAccessResult(private val projects: Projects, private val project: Campaign, private val response: NetworkResult<JSONObject>) : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            // response.result may be null, and it is passed on unchanged.
            projects.showOptions(project, response.result)
        } else {
            projects.setProgressVisibility(View.GONE)
            projects.showRequestError()
        }
    }
}
