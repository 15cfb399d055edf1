/*
 * Handles the printable-status reply for a project. It stores is_printable on the Project, updates
 * the caches and shows the options again with the restrictions it was given. A null result hides
 * progress and shows a request error.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectCaches
import com.dorderio.app.utilities.showRequestError
import kotlin.jvm.internal.Lambda
import app.model.Campaign
import app.network.NetworkResult
import org.json.JSONObject

/** Part of [Projects.showOptions]. */
internal class ProjectsPrintableResultHandler(private val project: Campaign, private val projects: Projects, private val restrictions: JSONObject) : Lambda<Unit>(1), (NetworkResult<JSONObject>) -> Unit {
    override fun invoke(response: NetworkResult<JSONObject>) {
        val printable = response.result

        // getBoolean throws JSONException if is_printable is missing or not a boolean, and the
        // cast fails for a Campaign that is not a Project.
        if (printable != null) {
            (project as Project).printable = printable.getBoolean("is_printable")
            projects.activity.updateProjectCaches(project as Project)
            // The options are shown again with the cached Project now holding its printable flag.
            projects.showOptions(project, restrictions)
        } else {
            projects.setProgressVisibility(View.GONE)
            projects.showRequestError()
        }
    }
}
