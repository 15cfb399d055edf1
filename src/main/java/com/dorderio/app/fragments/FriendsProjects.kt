/*
 * Lists projects from the users the signed-in user follows, paging through following/loadmore/.
 * Here the request is sent from onLoadingStateChanged. Its callback updates the shared pagination
 * record before inserting items and calls clearLoading on every path.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Screen
import app.core.isAttached
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.Project
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.makeProjectFromJson
import com.dorderio.app.utilities.showRequestError
import com.dorderio.invitations.R
import org.json.JSONObject

class FriendsProjects : Projects() {

    companion object {
        const val defaultPage = 0
    }

    override val screen = Screen.FRIENDS_PROJECTS
    override fun createProject(dataKey: String, projectsData: JSONObject): Project? = makeProjectFromJson(projectsData)

    override val emptyMessageRes: Int get() = R.string.nothing_here_yet_invite_some_friends_and_their_activity_feed_will_appear_here

    override fun onLoadingStateChanged(refresh: Boolean) {
        val cacheKey = defaultCacheKey
        val pagination = getRecyclerPagination()

        FirestarterK<JSONObject>(
            context = activity,
            endpoint = "following/loadmore/",
            body = paginationForm(refresh).build(),
            callback = {
                if ((it.result?.optInt("morepages") ?: 0) != 0) {
                    val objects = it.result?.getJSONObject("content")?.getJSONObject("notify_objects")?.getJSONArray("scrapbook_ids")!!
                    // Requires the notification object to be present in the response
                    it.result?.getJSONObject("content")?.getJSONObject("notify_objects")?.getJSONObject("notification")

                    // A refresh resets to defaultPage before the increment: lastPage 4 becomes 0,
                    // then 1. Otherwise 4 becomes 5.
                    if (refresh) {
                        pagination.lastPage = defaultPage
                    }

                    pagination.lastPage = pagination.lastPage + 1
                    pagination.morePages = true

                    insertProjects(refresh, cacheKey, objects)

                } else if (it.result?.has("content") != true) {
                    if (cacheKey == defaultCacheKey) {
                        if (isEmpty)
                            refreshView()

                        if (isAttached)
                            showRequestError()
                    }
                } else {
                    // Content that comes with morepages 0 stops further paging.
                    pagination.morePages = false
                }

                clearLoading()
            }
        )
    }
}
