/*
 * Handles the reply to creating a project folder. A parsed NavigationItem is appended to the
 * cached folder list, under a nested key when folderId is non-zero and a top-level key otherwise.
 * That list is persisted, and cmdUpdateProjectFolders is posted, carrying the folder only when
 * dataKey is the default key. A missing or unparsable result shows a request error, and progress
 * is hidden in both cases.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.cacheProjectFolders
import com.dorderio.app.utilities.getCompanyIdForApi
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.util.parseJson
import app.model.NavigationItem
import app.network.NetworkResult
import org.json.JSONObject
import com.dorderio.app.utilities.displayName
import app.ui2.ScreenTypeToken

class UserProjectsFolderCallback(
    private val folderId: Long,
    private val projects: UserProjects,
    private val dataKey: String
) : Function1<NetworkResult<*>, Unit> {
    override fun invoke(it: NetworkResult<*>) {
        val data = it.result as JSONObject?
        val folder: NavigationItem? = data?.toString()?.parseJson(ScreenTypeToken())

        if (folder != null) {
            // Insert as a local change
            val itemKey = if (folderId != 0L)
                "Folder_${Screen.PROJECT_FOLDERS.displayName}_${getCompanyIdForApi()}_${projects.folderId}"
            else
                "${Screen.PROJECT_FOLDERS.displayName}_${getCompanyIdForApi()}"

            val target = Cache.foldersByKey[itemKey]
            // If nothing is cached under that key, the folder is not stored locally and only the
            // event is posted.
            target?.add(folder)
            if (target != null)
                cacheProjectFolders(itemKey, target)

            Event(
                "cmdUpdateProjectFolders",
                number = projects.hashCode(),
                data = if (dataKey == projects.defaultCacheKey) folder else null
            ).post(0L)
        } else {
            projects.showRequestError()
        }

        projects.setProgressVisibility(View.GONE)
    }
}
