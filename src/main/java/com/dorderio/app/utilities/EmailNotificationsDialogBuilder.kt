/*
 * Adds two buttons to an Anko alert: one opens EditProfileActivity through GoToProfileListener,
 * and the other uses SkipListener, which does nothing.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal class EmailNotificationsDialogBuilder(private val activity: Activity) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(R.string.go_to_profile, GoToProfileListener(activity))
        alert.negativeButton(R.string.skip, SkipListener)
    }
}
