/*
 * Adds only an update-now button to an Anko alert; it calls the activity's updateApp through
 * FeedbackUpdateNowListener, and no negative button is set.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal class FeedbackUpdateDialogBuilder(private val activity: Activity) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(R.string.update_now, FeedbackUpdateNowListener(activity))
    }
}
