/*
 * Resolves the search-provider map, preferring Cache when both Cache.searchProviders and
 * Cache.sizeScales hold entries. If sizeScales is empty, fetchOneOffPricing runs first with
 * SearchProvidersAfterPricing, which comes back into this class on success. If sizeScales has
 * entries but the providers are missing, the providers endpoint is requested and
 * SearchProvidersResponse handles the reply.
 */
package com.dorderio.app.utilities

import android.content.Context

import com.dorderio.app.network.MethodType

import com.dorderio.app.model.Cache
import com.dorderio.app.network.FirestarterK
import app.dialogs.ServerUrls

internal class SearchProvidersCached(
    private val callback: (Map<String, List<String>>?) -> Unit,
    private val c: Context
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        val list = Cache.searchProviders
        if (list.isNotEmpty() && Cache.sizeScales.isNotEmpty())
            callback(list)
        else if (Cache.sizeScales.isEmpty())
            fetchOneOffPricing(c, SearchProvidersAfterPricing(c, callback))
        else {
            FirestarterK<Any>(
                context = c,
                method = MethodType.GET,
                endpoint = "business/marketplace/providers",
                baseUrl = ServerUrls.INSTANCE.apiBaseUrl(),
                callback = SearchProvidersResponse(callback)
            )
        }
    }
}
