package com.dorderio.app.utilities

import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

/**
 * Pairs the invite label with InviteByEmailConfirm and cancel with InviteByEmailCancel.
 */
internal val InviteByEmailAlert: AlertBuilder<*>.() -> Unit = {
    h(R.string.invite, InviteByEmailConfirm)
    g(android.R.string.cancel, InviteByEmailCancel)
}
