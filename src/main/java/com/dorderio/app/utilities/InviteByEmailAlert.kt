/*
 * Gives an Anko alert an invite button handled by InviteByEmailConfirm and a cancel button handled
 * by InviteByEmailCancelListener.
 */
package com.dorderio.app.utilities

import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal val InviteByEmailAlert: AlertBuilder<*>.() -> Unit = {
    positiveButton(R.string.invite, InviteByEmailConfirm)
    negativeButton(android.R.string.cancel, InviteByEmailCancelListener)
}
