/*
 * Shows a finished toast after a successful refetch; a false result shows nothing here.
 */
package com.dorderio.app.fragments

import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R

internal final class PostNowFinishedCallback(
    val schedule: Schedule
) : (Boolean) -> Unit {
    override fun invoke(finished: Boolean) {
        if (finished)
            schedule.showFragmentToast(R.string.finished)
    }
}
