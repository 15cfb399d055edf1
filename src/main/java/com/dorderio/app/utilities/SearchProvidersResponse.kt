/*
 * Turns the providers reply into a map from provider key to item list, prunes each list, refreshes
 * Cache.searchProviders and hands the map to the callback.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Cache
import com.dorderio.core.util.fromJson
import com.google.gson.reflect.TypeToken

import app.network.NetworkResult

import org.json.JSONObject

internal class SearchProvidersResponse(
    private val callback: (Map<String, List<String>>?) -> Unit
) : (NetworkResult<*>) -> Unit {
    override fun invoke(networkResult: NetworkResult<*>) {
        // A null result or an empty JSON object yields null, so the callback gets null and the
        // cache keeps its old contents.
        val list = if ((networkResult.result as JSONObject?)?.let { it.length() > 0 } == true)
            (networkResult.result as JSONObject?)?.toString()?.fromJson(object : TypeToken<Map<String, MutableList<String>>>() {})
        else null

        if (list != null) {
            // Drop items that do not start with their provider's key
            for ((provider, items) in list)
                items.removeAll(SearchProviderFilter(provider))

            // Clearing first leaves only this reply's providers in the cache, not a merge with
            // older entries.
            Cache.searchProviders.run {
                clear()
                list.let(::putAll)
            }
        }

        callback(list)
    }
}
