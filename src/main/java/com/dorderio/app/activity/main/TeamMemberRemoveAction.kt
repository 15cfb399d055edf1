/*
 * Dialog button listener that revokes the captured member's invitation in the given TeamActivity.
 * It ignores which dialog fired it.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import app.model.TeamMember
import kotlin.jvm.internal.Lambda

internal class TeamMemberRemoveAction(
    private val activity: TeamActivity,
    private val item: TeamMember
) : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        TeamActivity.revokeInvitation(activity, item)
    }
}
