/*
 * Matches a team member that has the same id as the captured member.
 */
package com.dorderio.app.activity.main

import app.model.TeamMember
import kotlin.jvm.internal.Lambda

internal class SameIdFilter(
    private val item: TeamMember
) : Lambda<Boolean>(1), (TeamMember) -> Boolean {
    override fun invoke(user: TeamMember) =
        user.id == item.id
}
