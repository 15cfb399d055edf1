/*
 * Matches a team member whose userId equals the current user's id in the company, given when it is
 * built.
 */
package com.dorderio.app.activity.main

import app.model.TeamMember
import kotlin.jvm.internal.Lambda

internal class CurrentUserFilter(
    private val currentUserIdInCompany: Long
) : Lambda<Boolean>(1), (TeamMember) -> Boolean {
    override fun invoke(it: TeamMember) =
        it.userId == currentUserIdInCompany
}
