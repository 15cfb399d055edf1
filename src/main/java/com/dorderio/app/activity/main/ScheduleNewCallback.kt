/*
 * Handles a scheduling network result. Status 200 clears isSubmitting, and any other status shows
 * a toast naming each selected target and its network, with no offline check. Then pendingRequests
 * is decremented under the activity's lock and finishScheduling runs.
 */
package com.dorderio.app.activity.main

import app.display.formatString
import app.network.NetworkResult
import com.dorderio.core.util.iToast
import com.dorderio.invitations.R

internal class ScheduleNewCallback(private val activity: SchedulePostActivity) : (NetworkResult<Any>) -> Unit {
    override fun invoke(result: NetworkResult<Any>) {
        if (result.status == 200)
            activity.isSubmitting = false
        else
            activity.selectedTargets.forEach {
                activity.iToast(formatString(R.string.could_not_schedule_post_for_s1_on_s2, it.name, it.networkLabel))
            }

        synchronized(activity) { activity.pendingRequests-- }

        activity.finishScheduling()
    }
}
