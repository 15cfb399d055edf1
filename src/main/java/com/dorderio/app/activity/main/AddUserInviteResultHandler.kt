/*
 * Handles the result of a batch invite. On success it clears the email field and reloads the team
 * list. Otherwise it shows a connection toast or a contact dialog whose feedback carries the
 * failure details. The progress view is hidden on every path.
 */
package com.dorderio.app.activity.main

import android.view.View
import app.network.NetworkResult
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.invitations.R
import org.json.JSONArray
import org.json.JSONObject

internal class AddUserInviteResultHandler(
    private val holder: TeamActivity.AddUserViewHolder,
    private val activity: TeamActivity
) : (List<NetworkResult<JSONObject>>, NetworkResult<JSONArray>) -> Unit {
    override fun invoke(batchCreateRequest: List<NetworkResult<JSONObject>>, wholeResult: NetworkResult<JSONArray>) {
        // Success needs a 207 multi-status where each item is either 201 or 409; one item with any
        // other status sends control to the failure branch.
        if (wholeResult.status == 207 && batchCreateRequest.all { it.status == 201 || it.status == 409 }) {
            holder.emailsField.setText(null)
            activity.reloadFromStart(delay = 0L)
            activity.reloadOrRefresh()
            holder.progressView.setVisibilityOverridable(View.GONE)
            return
        }

        // If the whole request succeeded but some items failed, only a toast is shown; if the
        // whole request failed, the user is offered the contact dialog.
        if (wholeResult.success)
            activity.iToastRes(R.string.please_check_your_connection)
        else
            activity.showSuggestContactDialog(
                onContactClick = AddUserInviteFailureFeedback(activity, batchCreateRequest, wholeResult)
            )

        holder.progressView.setVisibilityOverridable(View.GONE)
    }
}
