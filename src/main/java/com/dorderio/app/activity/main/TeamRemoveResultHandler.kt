/*
 * Handles the response to unsharing a project from a member. Only a 204 status counts as success;
 * it removes the known permission and updates the caches. Any other status sets the member's
 * checkbox back to checked and shows a toast or a contact dialog.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import app.model.ProjectPermission
import app.model.TeamMember
import com.dorderio.app.model.updateProjectCaches
import app.network.NetworkResult
import com.dorderio.app.network.isNetworkErrorCode
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import org.json.JSONObject

internal class TeamRemoveResultHandler(
    private val project: Project,
    private val existingPermission: ProjectPermission,
    private val activity: TeamActivity,
    private val item: TeamMember
) : Function1<NetworkResult<JSONObject>, Unit> {
    override fun invoke(result: NetworkResult<JSONObject>) {
        // Success is judged by the status alone, because a 204 response carries no body to parse.
        if (result.status == 204) {
            project.permissions?.remove(existingPermission)
            activity.updateProjectCaches(project)
        } else {
            // Sets the checkbox back to checked; rows that are not laid out have no holder and are
            // skipped.
            val holder = activity.recyclerView.findViewHolderForAdapterPosition(activity.toAdapterPosition(activity.items.indexOf(item)))
            (holder as? TeamActivity.ViewHolder)?.sharedCheckBox?.isChecked = true

            if (result.status.isNetworkErrorCode)
                activity.iToastRes(R.string.please_check_your_connection)
            else
                activity.showSuggestContactDialog(
                    onContactClick = TeamRemoveFailureFeedback(activity, result)
                )
        }
    }
}
