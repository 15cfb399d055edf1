/*
 * Accepts a spec as paid only if its provider title is a paid model that is not legacy.
 */
package com.dorderio.app.fragments.create

/**
 * The collection checks are also needed: a paid model in a free, subscription or legacy collection
 * is rejected.
 */
fun MarketplacePaidFilter(searchOptions: SearchOptions, allPaidModels: Set<String>, allLegacyModels: Set<String>, free: Set<String>, subscription: Set<String>, allLegacyCollections: Set<String>) = { spec: String ->
    val p = searchOptions.getProviderTitle(spec)
    val col = searchOptions.getCollectionId(spec)

    p in allPaidModels &&
    p !in allLegacyModels &&
    col !in free &&
    col !in subscription &&
    col !in allLegacyCollections
}
