/*
 * Fills the confirmation alert shown before a registered member is removed. The positive button
 * passes that member to TeamRevokeConfirmHandler, and the cancel button uses the shared no-op
 * listener.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder
import app.model.TeamMember
import kotlin.jvm.internal.Lambda

internal class TeamMemberRemoveDialog(
    private val activity: TeamActivity,
    private val item: TeamMember
) : Lambda<Unit>(1), (AlertBuilder<*>) -> Unit {

    override fun invoke(alertCompat: AlertBuilder<*>) {
        alertCompat.positiveButton(R.string.remove_user, TeamRevokeConfirmHandler(activity, item))

        alertCompat.negativeButton(android.R.string.cancel, TeamMemberRemoveCancel.instance)
    }
}
