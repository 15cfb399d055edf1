/*
 * Builds a TeamMember from one user record in a workspace users response. It fills the nested user
 * fields, and takes the email from the details list.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.BrandKitField
import com.dorderio.app.utilities.toMultiMap
import com.dorderio.core.util.optStringOrNull
import app.model.TeamMember
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class WorkspaceUserParser(
    private val id: Long
) : Lambda<TeamMember>(1), (JSONObject) -> TeamMember {
    /**
     * id comes from the constructor, not from the JSON. A missing top-level id, or a user object
     * without an id, makes getLong throw JSONException. email is the first content whose type
     * equals BrandKitField.EMAIL.key. A missing status reads as 0.
     */
    override fun invoke(it: JSONObject): TeamMember =
        TeamMember(
            serverId = it.getLong("id"),
            id = id,
            userId = it.optJSONObject("user")?.getLong("id"),
            email = it.optJSONArray("details")?.toMultiMap("type", "content")
                ?.get(BrandKitField.EMAIL.key)?.firstOrNull(),
            nickname = it.optJSONObject("user")?.optStringOrNull("nickname"),
            profilePicture = it.optJSONObject("user")?.optStringOrNull("profile_picture"),
            status = it.optInt("status"),
            inviteLink = it.optStringOrNull("invite_link")
        )
}
