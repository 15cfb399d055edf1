/*
 * Handles the server reply to moving a project from the list cached under dataKey to the one under
 * newDataKey. On status 200 it updates both caches, refreshes UserProjects according to which key
 * is its default, and posts cmdUpdateProjects. On any other status it shows a request error and
 * hides progress.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.cacheProjects
import com.dorderio.app.model.removeProjectFromCache
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import app.model.Campaign
import app.network.NetworkResult

class UserProjectsDropHandler(
    private val dataKey: String,
    private val item: Campaign,
    private val newDataKey: String,
    private val projects: UserProjects,
) : Function1<NetworkResult<*>, Unit> {
    override fun invoke(it: NetworkResult<*>) {
        if (it.status == 200) {
            Cache.projectsByKey[dataKey]?.let { p ->
                p.removeProjectFromCache(dataKey, item as Project)
            }

            Cache.projectsByKey[newDataKey]?.let { target ->
                // Insert before the first cached project with a greater timestamp
                val index = target.indexOfFirst { other -> other.updatedAt > (item as Project).updatedAt }
                if (index > -1)
                    target.add(index, item as Project)
                else
                    target.add(item as Project)
                cacheProjects(newDataKey, target)
            }

            projects.run {
                showFragmentToast(R.string.finished)

                // If the project left the list the fragment shows, it is removed locally. If it
                // arrived in that list, the list is reloaded. Otherwise only the progress
                // indicator is hidden.
                if (dataKey == defaultCacheKey) {
                    remove(item)
                    setProgressVisibility(View.GONE)
                } else {
                    if (newDataKey == defaultCacheKey) {
                        reload()
                        retryOrUpdate()
                    } else {
                        setProgressVisibility(View.GONE)
                    }
                }

                Event("cmdUpdateProjects", hashCode()).post(0L)
            }
        } else {
            projects.showRequestError()
            projects.setProgressVisibility(View.GONE)
        }
    }
}
