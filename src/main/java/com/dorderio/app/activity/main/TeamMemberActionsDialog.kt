/*
 * Fills the action dialog for one team member. The positive button is labelled with the member's
 * name and opens an email to them. The negative button revokes their invitation.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder
import app.model.TeamMember
import kotlin.jvm.internal.Lambda
import app.display.getStringWithArgs

internal class TeamMemberActionsDialog(
    private val name: String,
    private val item: TeamMember,
    private val activity: TeamActivity
) : Lambda<Unit>(1), (AlertBuilder<*>) -> Unit {
    override fun invoke(alertCompat: AlertBuilder<*>) {

        alertCompat.positiveButton(
            getStringWithArgs(R.string.contact_s, name),
            TeamMemberContactAction(item, activity)
        )

        alertCompat.negativeButton(R.string.remove, TeamMemberRemoveAction(activity, item))
    }
}
