/*
 * Adds two buttons to an Anko alert: update-now, which calls the activity's updateApp, and
 * update-later, whose listener does nothing.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal class UpdateDialogBuilder(private val activity: Activity) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(R.string.update_now, UpdateNowListener(activity))
        alert.negativeButton(R.string.update_later, UpdateLaterListener)
    }
}
