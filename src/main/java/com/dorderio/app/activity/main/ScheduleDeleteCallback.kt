/*
 * Handles a network result and treats only HTTP status 200 as success. When a callback is given,
 * it only receives the success flag. Otherwise a success clears isSubmitting and a failure shows
 * an error toast unless the offline check is true. Then pendingRequests drops by one and
 * finishScheduling runs.
 */
package com.dorderio.app.activity.main

import app.display.getString
import app.network.NetworkResult
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.core.util.iToast
import com.dorderio.invitations.R

internal class ScheduleDeleteCallback(private val callback: ((Boolean) -> Unit)?, private val activity: SchedulePostActivity) : (NetworkResult<Any>) -> Unit {
    override fun invoke(result: NetworkResult<Any>) {
        val success = result.status == 200
        if (callback != null)
            callback.invoke(success)
        else {
            if (success)
                activity.isSubmitting = false
            else if (!activity.isOfflineWithToast)
                activity.iToast("${getString(R.string.terrible_failure)}\n${getString(R.string.please_try_again_soon)}")

            synchronized(activity) { activity.pendingRequests-- }

            activity.finishScheduling()
        }
    }
}
