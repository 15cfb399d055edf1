package com.dorderio.app.utilities

import android.content.DialogInterface

/**
 * The invite button's own handler does nothing: sending the invites is InviteByEmailSend's job,
 * which checks the addresses first.
 */
object InviteByEmailConfirm : (@ParameterName("dialog") DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) = Unit
}
