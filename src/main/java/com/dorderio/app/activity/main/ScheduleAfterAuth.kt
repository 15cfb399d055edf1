/*
 * Runs on the UI thread after reauthentication. It hides the loading indicator, then either starts
 * sign-in for the first excluded target's app or, when online, submits the schedule with null
 * texts replaced by empty strings.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.utilities.isOfflineWithToast

internal class ScheduleAfterAuth(
    private val scheduler: SchedulePostActivity,
    private val caption: String?,
    private val link: String?,
    private val text: String?
) : (SchedulePostActivity) -> Unit {
    override fun invoke(p1: SchedulePostActivity) {
        scheduler.setLoadingVisibility(View.GONE)
        when {
            // If any excluded target remains, this call submits nothing.
            p1.excludedTargets!!.isNotEmpty() -> scheduler.signInWithDefaults(
                p1.excludedTargets!!.first().app
            )
            !p1.isOfflineWithToast -> p1.submitSchedule(caption ?: "", link ?: "", text ?: "")
        }
    }
}
