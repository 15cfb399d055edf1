/*
 * Handles the server response to revoking a team member's invitation. On status 204 it removes the
 * member by email from the cached workspace users and refreshes the list. For accepted members, it
 * also strips them from the permissions of each cached project and of the open project, and
 * updates caches only where something was removed. On any other status it re-checks the member's
 * shared checkbox. It then shows either a connection toast or a contact dialog leading to a
 * feedback form.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Cache
import com.dorderio.app.model.updateProjectCaches
import com.dorderio.app.network.isNetworkErrorCode
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import app.model.TeamMember
import app.network.NetworkResult
import org.json.JSONObject

class TeamActivityRevokeInvitation(private val item: TeamMember, private val activity: TeamActivity) : (NetworkResult<JSONObject>) -> Unit {
    override fun invoke(response: NetworkResult<JSONObject>) {
        // Only 204 is treated as success; any other status, including other 2xx codes, takes the
        // failure branch.
        if (response.status == 204) {
            Cache.workspaceUsers[item.teamId]?.removeAll { it.email == item.email }

            activity.refreshAdapter()

            if (item.isAccepted) {
                // Drop the member from the shared projects and refresh those that changed
                for (project in Cache.projectsByKey.values.asSequence().flatten().filter { it.permissions != null }) {
                    if (project.permissions?.removeAll { it.email == item.email } == true)
                        activity.updateProjectCaches(project)
                }

                if (activity.project?.permissions?.removeAll { it.email == item.email } == true)
                    activity.updateProjectCaches(activity.project!!)
            }
        } else {
            (activity.recyclerView.findViewHolderForAdapterPosition(
                activity.toAdapterPosition(activity.items.indexOf(item))
            ) as? TeamActivity.ViewHolder)?.sharedCheckBox?.isChecked = true

            // The checkbox has already been re-checked above, so the row again shows the member as
            // shared whatever message follows.
            if (response.status.isNetworkErrorCode)
                activity.iToastRes(R.string.please_check_your_connection)
            else
                activity.showSuggestContactDialog {
                    // The feedback data is tagged with a reason built from the status and with the
                    // raw result.
                    activity.showFeedbackFormAppendingData { joData ->
                        joData.put("reason", "team_sharing_revoke_${response.status}")
                            .put("http_result", response.result)
                    }
                }
        }
    }
}
