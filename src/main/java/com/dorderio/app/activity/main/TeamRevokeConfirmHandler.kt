/*
 * Confirmation-dialog callback that revokes the given member's invitation; the dialog argument is
 * ignored.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import app.model.TeamMember

internal class TeamRevokeConfirmHandler(
    private val activity: TeamActivity,
    private val item: TeamMember
) : Function1<DialogInterface, Unit> {
    override fun invoke(p1: DialogInterface) { activity.revokeInvitation(item) }
}
