package app.model

import com.dorderio.app.model.Project

/**
 * A member of a workspace, or an invitation to it. id is the workspace, serverId the membership;
 * userId is set once the invited person has registered.
 */
class TeamMember(
    val serverId: Long,
    val id: Long,
    val userId: Long?,
    val email: String?,
    val nickname: String?,
    val profilePicture: String?,
    val status: Int,
    val inviteLink: String?
) {
    val isRegistered get() = userId != null

    /** The workspace. */
    val teamId get() = id

    /**
     * Status 1 marks an accepted invitation.
     */
    val isAccepted get() = status == 1

    /**
     * Designs can be shared only with registered members who accepted.
     */
    val isShareable get() = isRegistered && isAccepted

    /**
     * The member's permission on the project, when it is shared with them.
     */
    fun getPermission(project: Project): ProjectPermission? = project.permissions?.firstOrNull { it.userId == userId }
}
