/*
 * Continues the invite flow once workspace data has loaded. If member permissions are cached, it
 * passes the shared workspace id and the emails of people who are not yet members to the holder's
 * inviteUsers. Otherwise it stops the spinner and offers the contact dialog.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.Cache
import app.network.NetworkResult
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.setVisibilityOverridable

internal class AddUserWorkspaceResultHandler(
    private val holder: TeamActivity.AddUserViewHolder,
    private val sharedWorkspaceId: Long,
    private val emailsWithoutMembers: List<String>,
    private val activity: TeamActivity
) : (NetworkResult<Any>, Map<*, *>) -> Unit {
    override fun invoke(result: NetworkResult<Any>, data: Map<*, *>) {
        // Reads from the shared Cache, not from the result passed in, which serves only the
        // failure feedback.
        val wsp = Cache.memberPermissions

        if (wsp != null)
            holder.inviteUsers(sharedWorkspaceId, wsp, emailsWithoutMembers)
        else {
            holder.progressView.setVisibilityOverridable(View.GONE)
            activity.showSuggestContactDialog(
                onContactClick = AddUserWorkspaceFailureFeedback(activity, result)
            )
        }
    }
}
