/*
 * Handles the outcome of a network call that is passed a flag, a status and a list. When the flag
 * is true, it reads the stored workspace ids. It then either loads those workspaces' users at
 * once, or first asks the server to create a shared workspace under the active company and hands
 * the reply to SharedWorkspaceCreatedHandler. The three Ref flags and the error-status Ref are
 * mutable holders that every handler in this chain shares. Each handler's writes are therefore
 * seen by the next one and by TeamActivity.onPartialLoadComplete.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.activeCompanyIdBase
import com.dorderio.app.utilities.getWorkspaceIdList
import com.dorderio.app.utilities.jsonToRequestBody
import app.dialogs.Hosts as ServerUrls
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal class RefreshFromNetworkHandler(
    private val sharedWorkspacesLoaded: Ref.BooleanRef,
    private val activity: TeamActivity,
    private val lastErrorStatus: Ref.ObjectRef<Int?>,
    private val workspaceUsersLoaded: Ref.BooleanRef,
    private val userPermissionsLoaded: Ref.BooleanRef
) : Lambda<Unit>(3), (Boolean, Int, List<*>) -> Unit {
    override fun invoke(p1: Boolean, p2: Int, p3: List<*>) {
        if (p1) {
            getWorkspaceIdList().let { ids ->
                sharedWorkspacesLoaded.element = ids.isNotEmpty()

                // An empty id list leaves sharedWorkspacesLoaded false here.
                // SharedWorkspaceCreatedHandler sets it to true only when the creation reply
                // arrives, so the flag stays false while that request is pending.
                if (sharedWorkspacesLoaded.element) {
                    TeamActivity.loadWorkspaceUsers(
                        activity,
                        lastErrorStatus,
                        workspaceUsersLoaded,
                        sharedWorkspacesLoaded,
                        userPermissionsLoaded,
                        ids
                    )
                } else {
                    // No shared workspace yet, so create one under the active company
                    FirestarterK(
                        activity,
                        "brand/companies",
                        JSONObject()
                            .put("parent_companies",
                                JSONArray()
                                    .put(activeCompanyIdBase)
                            )
                        .jsonToRequestBody(),
                        ServerUrls.apiBaseUrl,
                        callback = SharedWorkspaceCreatedHandler(
                            lastErrorStatus,
                            sharedWorkspacesLoaded,
                            workspaceUsersLoaded,
                            userPermissionsLoaded,
                            activity
                        )
                    )
                }
            }
        } else {
            // On this branch no workspace users are fetched. The status from p2 is kept, and both
            // the workspace and user stages are marked done before reporting.
            // userPermissionsLoaded is left unchanged.
            lastErrorStatus.element = p2

            sharedWorkspacesLoaded.element = true
            workspaceUsersLoaded.element = true

            TeamActivity.onPartialLoadComplete(
                sharedWorkspacesLoaded,
                workspaceUsersLoaded,
                userPermissionsLoaded,
                lastErrorStatus,
                activity
            )
        }
    }
}
