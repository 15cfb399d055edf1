package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.invitations.R
import k7.a_2

/**
 * Only an update choice is added; no later or cancel option is given here.
 */
internal class FeedbackUpdateDialogBuilder(private val activity: Activity) : (a_2) -> Unit {
    override fun invoke(alert: a_2) {
        alert.h(R.string.update_now, FeedbackUpdateNowListener(activity))
    }
}
