/*
 * Accepts a spec whose provider title is a non-legacy subscription model.
 */
package com.dorderio.app.fragments.create

/**
 * Its collection must also be outside free and legacy, so a subscription model in a free
 * collection fails.
 */
fun MarketplaceSubscriptionFilter(searchOptions: SearchOptions, allSubscriptionModels: Set<String>, allLegacyModels: Set<String>, free: Set<String>, allLegacyCollections: Set<String>) = { spec: String ->
    val p = searchOptions.getProviderTitle(spec)
    val col = searchOptions.getCollectionId(spec)

    p in allSubscriptionModels &&
    p !in allLegacyModels &&
    col !in free &&
    col !in allLegacyCollections
}
