/*
 * Loads the explore project list page by page from "explore/loadmore/modified/" and turns each
 * JSON item into a Project with makeProjectFromJson. fetchItems sends the pagination form. Its
 * response callback runs only while the fragment is attached: it updates the shared
 * recyclerPagination state, inserts or clears items, and always ends with onRefreshFinished. Views
 * are found through a cache that is emptied when the view is destroyed.
 */
package com.dorderio.app.fragments

import android.view.View
import app.core.FragmentUtils
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.Project
import com.dorderio.app.model.recyclerPagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.makeProjectFromJson
import com.dorderio.app.utilities.showRequestError
import org.json.JSONObject

class ExploreProjects : Projects() {

    override val screen: Screen
        get() = Screen.EXPLORE_PROJECTS

    val brandKitScreen: Screen
        get() = screen

    override fun createProject(dataKey: String, itemData: JSONObject): Project? = makeProjectFromJson(itemData)

    private var loadMorePath = "explore/loadmore/modified/"

    override fun fetchItems(refresh: Boolean) {
        // The cache key is captured at request time and compared with the current one in the
        // callback. The empty-list and error branches therefore act only if the key has not
        // changed since.
        val dataKey = defaultCacheKey
        val paginationData = recyclerPagination

        FirestarterK<JSONObject>(activity, loadMorePath, paginationForm(refresh).build()) { response ->
            if (FragmentUtils.isAttached(this@ExploreProjects)) {
                val result = response.result

                // A nonzero morepages means a page of results arrived. On refresh, lastPage is
                // reset first so it ends at 1; otherwise it grows by one, 3 becoming 4.
                if (result != null && result.optInt("morepages") != 0) {
                    val projects = result.getJSONObject("content").getJSONArray("lstscbook")

                    if (refresh) paginationData.lastPage = 0

                    ++paginationData.lastPage
                    paginationData.morePages = true
                    if (projects.length() > 0)
                        insertProjects(refresh, dataKey, projects)
                    else if (isEmpty && dataKey == defaultCacheKey)
                        clearItems()
                } else {
                    // A result with content but morepages 0 marks the end of the list; a missing
                    // result, or one without content, is treated as a failed request.
                    if (result != null && result.has("content")) {
                        paginationData.morePages = false
                    } else if (dataKey == defaultCacheKey) {
                        if (isEmpty)
                            clearItems()

                        if (isVisibleToUser)
                            showRequestError()
                    }
                }

                onRefreshFinished()
            }
        }
    }

    // Cache -------------------------------------------------------------------------------------------------------

    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun findCachedViewById(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById<View>(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }
}
