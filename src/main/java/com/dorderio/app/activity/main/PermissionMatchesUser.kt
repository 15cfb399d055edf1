/*
 * Matches a project permission whose userId equals the userId of the team member it was built
 * with.
 */
package com.dorderio.app.activity.main

import app.model.ProjectPermission
import app.model.TeamMember
import kotlin.jvm.internal.Lambda

internal class PermissionMatchesUser(
    private val item: TeamMember
) : Lambda<Boolean>(1), (ProjectPermission) -> Boolean {
    override fun invoke(permission: ProjectPermission) =
        permission.userId == item.userId
}
