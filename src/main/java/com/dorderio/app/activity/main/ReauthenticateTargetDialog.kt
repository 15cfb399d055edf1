/*
 * Updates the progress dialog for one reauthentication step by setting the target's name as the
 * heading and turning the zero-based index into a one-based count.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.dorderio.core.util.setProgressHeading
import com.dorderio.core.util.setProgressValue

internal class ReauthenticateTargetDialog(
    private val target: SocialTarget,
    private val i: Int
) : (SchedulePostActivity) -> Unit {
    override fun invoke(p1: SchedulePostActivity) {
        p1.progressDialog?.setProgressHeading(target.name)
        // Index 0 shows as 1; both updates are skipped when progressDialog is null.
        p1.progressDialog?.setProgressValue(i + 1)
    }
}
