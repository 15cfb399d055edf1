/*
 * Handles one page of templates from the network. If the fragment is gone it does nothing; on
 * error it shows an empty state or an offline toast. Otherwise it parses the JSON into Design
 * objects and leaves out drafts and templates without pages. Parsed items go into
 * Cache.generatedTemplatesByKey, replacing the entry on refresh and appending otherwise. They
 * reach the visible list only for the fragment's default key. A refresh also selects the pending
 * template when it arrived, and a non-empty page for the default key triggers the next load.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.toastIfOfflineInFragment
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import app.dialogs.Hosts as ServerUrls
import app.core.isAlive
import app.core.isActive
import app.core.logError
import app.core.logVerbose
import app.model.Design
import app.model.PaginationData
import app.model.SizeHolder
import app.network.NetworkResult
import org.json.JSONArray
import app.ui2.TemplateListTypeToken

internal class FetchBrandingTemplatesCallback(private val templates: Templates, private val refresh: Boolean, private val paginationData: PaginationData, private val templatesApi: Pair<String, String>, private val limit: Int, private val dataKey: String, private val baseDataKey: String) : (NetworkResult<*>) -> Unit {
    override fun invoke(it: NetworkResult<*>) {
        if (!templates.isAlive())
            return

        // Only a null result with status 300 or higher is an error. A null result with a lower
        // status becomes an empty JSONArray below.
        val error = it.result == null && it.status >= 300

        if (error) {
            // For keys other than the default, an error only clears loading.
            if (dataKey == templates.defaultCacheKey) {
                if (templates.isEmpty)
                    templates.setEmptyState()

                if (templates.isActive)
                    templates.toastIfOfflineInFragment(R.string.could_not_fetch_templates)
            }

            templates.clearLoading()
        } else {
            val items = it.result as JSONArray? ?: JSONArray()

            if (refresh) {
                paginationData.lastPage = 0
                paginationData.itemCount = 0
            }

            // Drafts are dropped, and templates with no pages are logged and dropped.
            val ts = items.toString().fromJson<List<Design>>(TemplateListTypeToken()).orEmpty().filter {
                !it.isDraft && when {
                    it.pages.isEmpty() -> {
                        logError(Exception("Template ${it.encodedId} (${it.id}) has no pages"))
                        false
                    }

                    else -> true
                }
            }
            if (templates.screen != Screen.GENERATED_TEMPLATES) {
                // itemCount adds the raw array length before filtering. For example, 20 fetched
                // with 2 drafts still adds 20.
                paginationData.itemCount = paginationData.itemCount + items.length()

                paginationData.morePages =
                    (templatesApi.second == ServerUrls.apiBaseUrl ||
                            templatesApi.second == ServerUrls.apiBaseUrl) &&
                        items.length() == limit

                if (refresh) {
                    // On refresh the entry is replaced; otherwise items are appended only if an
                    // entry already exists.
                    Cache.generatedTemplatesByKey[dataKey] = ts.toMutableList<SizeHolder>()
                    templates.putCacheTime(dataKey)
                } else
                    Cache.generatedTemplatesByKey[dataKey]?.addAll(ts)

                if (dataKey == templates.defaultCacheKey) {
                    if (refresh)
                        templates.cachedItems = ts
                    else
                        templates.addItems(ts)
                }
                templates.clearLoading()
            } else if (refresh) {
                Cache.generatedTemplatesByKey[baseDataKey] = ts.toMutableList<SizeHolder>()
                templates.putCacheTime(baseDataKey)

                if (dataKey == templates.defaultCacheKey)
                    templates.onLoadingStateChanged(true)
            } else
                Cache.generatedTemplatesByKey[baseDataKey]?.addAll(ts)

            if (refresh) {
                // After a refresh with a pending id that is not in this page, an error toast is
                // shown; either way the pending id is cleared below.
                ts.find { template -> template.id == templates.pendingTemplateId }?.let { t ->
                    templates.selectedTemplateId = t.id
                    templates.selectTemplate(null, ts.indexOf(t), t)
                } ?: run {
                    if (templates.pendingTemplateId != null)
                        templates.showFragmentToast(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
                }
            }

            if (refresh)
                templates.pendingTemplateId = null

            // Each non-empty page for the default key requests another page.
            if (dataKey == templates.defaultCacheKey && items.length() > 0)
                templates.loadNextPage()
        }

        logVerbose("items.size: " + templates.items.size)
    }
}
