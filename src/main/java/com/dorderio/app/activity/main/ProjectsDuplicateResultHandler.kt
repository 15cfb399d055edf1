/*
 * Handles the server reply to a duplicate request. On success it parses the JSON into a Project,
 * caches the raw JSON under the new design's URL, gives the copy the source's title and inserts it
 * into the current folder's caches. When there is no usable project it hides progress and shows a
 * request error.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.app.model.insertProjectIntoCaches
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.utilities.getCompanyIdForApi
import com.dorderio.app.utilities.makeProjectFromJson
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import kotlin.jvm.internal.Lambda
import app.network.NetworkResult
import org.json.JSONObject
import app.dialogs.Hosts as ServerUrls

/** Part of [Projects.duplicateProject]. */
internal class ProjectsDuplicateResultHandler(
    private val projects: Projects, private val source: Project, private val originalDataKey: String
) : Lambda<Unit>(1), (NetworkResult<JSONObject>) -> Unit {
    override fun invoke(response: NetworkResult<JSONObject>) {
        // A null result, or JSON that makeProjectFromJson turns into null, takes the error branch.
        val project = response.result?.makeProjectFromJson()

        if (project != null) {
            projects.setProgressVisibility(View.GONE)

            // The raw response is cached under the design URL built from the company id and the
            // new design id.
            val url = ServerUrls.baseUrl() + "brand/companies/%1\$s/designs/%2\$s".format(getCompanyIdForApi(), project.designId)
            putCachedResult(url, response.result!!)

            // The copy takes the source's title in place of the one parsed from the response.
            project.title = source.title

            // The finished toast shows only when the current cache key differs from the one
            // captured when the duplicate was requested.
            if (projects.defaultCacheKey != originalDataKey)
                projects.showFragmentToast(R.string.finished)

            project.setCreatedWithoutOpening(true)

            // wasCreated = true marks the entry as newly created when it goes into the folder's
            // caches.
            projects.activity.insertProjectIntoCaches(project, projects.folderId, wasCreated = true)
        } else {
            projects.setProgressVisibility(View.GONE)
            projects.showRequestError()
        }
    }
}
