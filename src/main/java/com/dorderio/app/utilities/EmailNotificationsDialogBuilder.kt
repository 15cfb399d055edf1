package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.invitations.R
import k7.a_2

/**
 * Offers a profile shortcut plus a skip choice that does nothing.
 */
internal class EmailNotificationsDialogBuilder(private val activity: Activity) : (a_2) -> Unit {
    override fun invoke(alert: a_2) {
        alert.h(R.string.go_to_profile, GoToProfileListener(activity))
        alert.g(R.string.skip, SkipListener)
    }
}
