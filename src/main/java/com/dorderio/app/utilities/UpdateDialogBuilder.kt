package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.invitations.R
import k7.a_2

/**
 * Wires both update choices; only the first one starts the activity's update.
 */
internal class UpdateDialogBuilder(private val activity: Activity) : (a_2) -> Unit {
    override fun invoke(alert: a_2) {
        alert.h(R.string.update_now, UpdateNowListener(activity))
        alert.g(R.string.update_later, UpdateLaterListener)
    }
}
