/*
 * Handles a failed team load in the add-user view. Network errors get a connection toast. Any
 * other status gets a contact dialog tied to AddUserLoadFailureFeedback. The progress view is
 * hidden afterwards in both cases.
 */
package com.dorderio.app.activity.main

import android.view.View
import app.network.NetworkResult
import com.dorderio.app.network.isNetworkErrorCode
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.invitations.R

internal class AddUserLoadResultHandler(
    private val activity: TeamActivity,
    private val holder: TeamActivity.AddUserViewHolder
) : Function1<NetworkResult<Any>, Unit> {
    override fun invoke(result: NetworkResult<Any>) {
        if (result.status.isNetworkErrorCode) {
            activity.iToastRes(R.string.please_check_your_connection)
        } else {
            activity.showSuggestContactDialog(
                onContactClick = AddUserLoadFailureFeedback(activity, result)
            )
        }

        // Runs after either branch, so the spinner is cleared whichever one ran.
        holder.progressView.setVisibilityOverridable(View.GONE)
    }
}
