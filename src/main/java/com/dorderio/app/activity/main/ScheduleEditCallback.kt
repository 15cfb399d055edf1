/*
 * Handles a scheduling network result. Status 200 clears isSubmitting. Any other status shows one
 * toast per selected target with its name and network, unless the offline check reports true. Both
 * paths decrement pendingRequests and call finishScheduling.
 */
package com.dorderio.app.activity.main

import app.display.formatString
import app.network.NetworkResult
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.core.util.iToast
import com.dorderio.invitations.R

internal class ScheduleEditCallback(private val activity: SchedulePostActivity) : (NetworkResult<Any>) -> Unit {
    override fun invoke(result: NetworkResult<Any>) {
        if (result.status == 200)
            activity.isSubmitting = false
        else if (!activity.isOfflineWithToast) {
            activity.selectedTargets.forEach {
                activity.iToast(formatString(R.string.could_not_schedule_post_for_s1_on_s2, it.name, it.networkLabel))
            }
        }

        // Holding the activity's lock stops concurrent callbacks from losing a decrement.
        synchronized(activity) { activity.pendingRequests-- }

        activity.finishScheduling()
    }
}
