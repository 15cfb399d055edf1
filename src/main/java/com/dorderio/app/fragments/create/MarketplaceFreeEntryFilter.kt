/*
 * Keeps a map entry only if its List<String> value holds a spec with a free collection and a
 * non-legacy provider title. An empty list is rejected.
 */
package com.dorderio.app.fragments.create

fun MarketplaceFreeEntryFilter(free: Set<String>, searchOptions: SearchOptions, allLegacyModels: Set<String>) = { it: Map.Entry<*, *> ->
    (it.value as List<String>).any {
        searchOptions.getCollectionId(it) in free && searchOptions.getProviderTitle(it) !in allLegacyModels
    }
}
