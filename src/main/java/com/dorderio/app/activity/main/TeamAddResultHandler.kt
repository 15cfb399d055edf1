/*
 * Handles the response to sharing a project with a team member. A body that parses as a
 * ProjectPermission is added to the project, and the caches are updated. Otherwise the member's
 * checkbox is unticked and the user sees a toast or a contact dialog.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import app.model.ProjectPermission
import app.model.TeamMember
import com.dorderio.app.model.updateProjectCaches
import app.network.NetworkResult
import com.dorderio.app.network.isNetworkErrorCode
import app.ui.ProductTypeToken
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.parseJson
import com.dorderio.invitations.R
import org.json.JSONObject

internal class TeamAddResultHandler(
    private val project: Project,
    private val activity: TeamActivity,
    private val item: TeamMember
) : Function1<NetworkResult<JSONObject>, Unit> {
    override fun invoke(result: NetworkResult<JSONObject>) {
        val data = result.result
        // A null body skips parsing and takes the failure branch, whatever the status code is.
        val projectPermission = data?.toString()?.parseJson<ProjectPermission>(ProductTypeToken())

        if (projectPermission != null) {
            // If the project has no permissions list, the new permission is not stored, but the
            // caches are still updated.
            project.permissions?.add(projectPermission)
            activity.updateProjectCaches(project)
        } else {
            // Finds the row by mapping the item's list index to an adapter position; a row that is
            // not laid out has no holder, so its checkbox is left unchanged.
            val holder = activity.recyclerView.findViewHolderForAdapterPosition(activity.toAdapterPosition(activity.items.indexOf(item)))
            (holder as? TeamActivity.ViewHolder)?.sharedCheckBox?.isChecked = false

            if (result.status.isNetworkErrorCode)
                activity.iToastRes(R.string.please_check_your_connection)
            else
                activity.showSuggestContactDialog(
                    onContactClick = TeamAddFailureFeedback(activity, result)
                )
        }
    }
}
