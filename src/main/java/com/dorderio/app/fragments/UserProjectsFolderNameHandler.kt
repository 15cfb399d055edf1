/*
 * Validates a folder name and, when it is non-empty, sends a JSON request to create the folder for
 * the company. The reply goes to UserProjectsFolderCallback. The return value is a string resource
 * id for an error, or null once the request has started.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.getCompanyIdForApi
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.invitations.R
import com.dorderio.core.util.jsonOf
import app.dialogs.Hosts as ServerUrls

class UserProjectsFolderNameHandler(
    private val folderId: Long,
    private val projects: UserProjects,
    private val dataKey: String
) : Function1<String, Int?> {
    override fun invoke(name: String): Int? {
        var errorMessageRes: Int? = null

        if (name.isEmpty())
            errorMessageRes = R.string.add_name
        else {
            val joParams = jsonOf("name", name)

            // Zero means top level, so no folder field is sent.
            if (folderId != 0L)
                joParams.put("folder", folderId)

            projects.setProgressVisibility(View.VISIBLE)
            FirestarterK<Any>(
                projects.activity, "brand/companies/%s/designs-folders".format(getCompanyIdForApi()),
                jsonToRequestBody(joParams),
                ServerUrls.baseUrl(),
                callback = UserProjectsFolderCallback(folderId, projects, dataKey)
            )
        }

        return errorMessageRes
    }
}
