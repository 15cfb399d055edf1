/*
 * Handles a batch reply that holds the users of several workspaces, one part per workspace id. On
 * full success it fills Cache.workspaceUsers, leaving out the current user. On any failure it
 * records a status instead. Either way it marks the users stage done and reports through
 * TeamActivity.onPartialLoadComplete.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.getUserIdInCompany
import com.dorderio.app.utilities.mapJsonArrayTo
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import app.model.TeamMember
import app.network.NetworkResult
import org.json.JSONArray

internal class WorkspaceUsersBatchHandler(
    private val lastErrorStatus: Ref.ObjectRef<Int?>,
    private val workspaceUsersLoaded: Ref.BooleanRef,
    private val ids: List<Long>,
    private val sharedWorkspacesLoaded: Ref.BooleanRef,
    private val userPermissionsLoaded: Ref.BooleanRef,
    private val activity: TeamActivity
) : Lambda<Unit>(2), (List<NetworkResult<Any>>, NetworkResult<Any>) -> Unit {
    override fun invoke(p1: List<NetworkResult<Any>>, p2: NetworkResult<Any>) {
        val currentUserIdInCompany = getUserIdInCompany()

        // 207 is a multi-status batch response; every part must have succeeded
        if (p2.status == 207 && p1.all { it.status == 200 || it.status == 204 }) {
            // all() is true for an empty p1, so a 207 reply with no parts reaches this loop and
            // writes no cache entries.
            for (result in p1) {
                // A part's position in p1 gives its workspace id in ids. Parts must therefore come
                // back in request order, and ids must be at least as long as p1.
                val id = ids[p1.indexOf(result)]
                val users = (result.result as JSONArray?)?.let { array ->
                    arrayListOf<TeamMember>().also { array.mapJsonArrayTo(it, WorkspaceUserParser(id)) }
                }
                // Members whose userId matches the current user's id in the company are removed,
                // so each list holds only other users.
                users?.removeAll(CurrentUserFilter(currentUserIdInCompany))
                // A null part result stores an empty list, so every part's workspace id still gets
                // a cache entry.
                Cache.workspaceUsers[id] = users ?: ArrayList()
            }

            workspaceUsersLoaded.element = true

            TeamActivity.onPartialLoadComplete(
                sharedWorkspacesLoaded,
                workspaceUsersLoaded,
                userPermissionsLoaded,
                lastErrorStatus,
                activity
            )
        } else {
            // The first failing part's status wins, and if every part passed, the overall status
            // is kept. For example, overall 500 with parts [200, 204] records 500, while 207 with
            // parts [200, 403] records 403.
            lastErrorStatus.element = p1.firstOrNull { it.status != 200 && it.status != 204 }?.status ?:
                p2.status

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
