/*
 * Handles a tap on a row of the team list, using the position as an index into activity.items. An
 * unregistered member has their invitation revoked at once, with no prompt. A registered member
 * gets a confirmation alert, but only when activity.canRefresh() is true.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import kotlin.jvm.internal.Lambda
import app.display.getString
import app.display.getStringWithArgs

internal class TeamMemberClickHandler(
    private val activity: TeamActivity
) : Lambda<Unit>(1), (Int) -> Unit {
    override fun invoke(position: Int) {
        val item = activity.items[position]

        if (!item.isRegistered)
            TeamActivity.revokeInvitation(activity, item)
        else if (activity.canRefresh())
            activity.createAlertCompatWithMessage(
                getStringWithArgs(
                    R.string.s_will_lose_access_to_all_pro_plus_benefits_and_all_your_shared_designs,
                    item.nickname ?: item.id.toString()
                ),
                getString(R.string.are_you_sure_q),
                TeamMemberRemoveDialog(activity, item)
            ).showAlertWithButtonDescriptions()
    }
}
