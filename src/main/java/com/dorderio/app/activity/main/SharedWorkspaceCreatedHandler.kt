/*
 * Handles the server's reply to the request that creates a shared workspace. It stores the
 * returned id, then takes one of two paths. It either reports the load as finished with the error
 * status, or goes on to load the workspace users with the same shared Ref flags.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.getWorkspaceIdList
import com.dorderio.app.utilities.setSharedWorkspaceId
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import app.network.NetworkResult
import org.json.JSONObject

internal class SharedWorkspaceCreatedHandler(
    private val lastErrorStatus: Ref.ObjectRef<Int?>,
    private val sharedWorkspacesLoaded: Ref.BooleanRef,
    private val workspaceUsersLoaded: Ref.BooleanRef,
    private val userPermissionsLoaded: Ref.BooleanRef,
    private val activity: TeamActivity
) : Lambda<Unit>(1), (NetworkResult<Any>) -> Unit {
    override fun invoke(createSharedWorkspaceResult: NetworkResult<Any>) {
        // id is null only when the result is null. A JSON object without an id gives 0 from
        // optLong, and 0 counts as a created workspace below.
        val id = (createSharedWorkspaceResult.result as JSONObject?)?.optLong("id")
        setSharedWorkspaceId(id)

        if (id == null)
            lastErrorStatus.element = createSharedWorkspaceResult.status

        sharedWorkspacesLoaded.element = true
        // A null id leaves no users to fetch, so the users stage is marked done. Otherwise it
        // stays false while the user load runs.
        workspaceUsersLoaded.element = id == null

        if (workspaceUsersLoaded.element) {
            TeamActivity.onPartialLoadComplete(
                sharedWorkspacesLoaded,
                workspaceUsersLoaded,
                userPermissionsLoaded,
                lastErrorStatus,
                activity
            )
        } else {
            TeamActivity.loadWorkspaceUsers(
                activity,
                lastErrorStatus,
                workspaceUsersLoaded,
                sharedWorkspacesLoaded,
                userPermissionsLoaded,
                getWorkspaceIdList()
            )
        }
    }
}
