package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.invitations.R
import k7.a_2

/**
 * Mirrors UpdateDialogBuilder, but with the Alt listener pair.
 */
internal class UpdateDialogBuilderAlt(private val activity: Activity) : (a_2) -> Unit {
    override fun invoke(alert: a_2) {
        alert.h(R.string.update_now, UpdateNowListenerAlt(activity))
        alert.g(R.string.update_later, UpdateLaterListenerAlt)
    }
}
