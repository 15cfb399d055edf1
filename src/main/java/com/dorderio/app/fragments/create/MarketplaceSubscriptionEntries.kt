/*
 * Turns an entry's List<String> value into a lazy sequence of collection ids.
 */
package com.dorderio.app.fragments.create

/**
 * Only specs that pass MarketplaceSubscriptionFilter are kept. The filtering runs only when the
 * caller consumes the sequence.
 */
fun MarketplaceSubscriptionEntries(searchOptions: SearchOptions, allSubscriptionModels: Set<String>, allLegacyModels: Set<String>, free: Set<String>, allLegacyCollections: Set<String>) = { it: Map.Entry<*, *> ->
    (it.value as List<String>).asSequence()
        .filter { MarketplaceSubscriptionFilter(searchOptions, allSubscriptionModels, allLegacyModels, free, allLegacyCollections)(it) }
        .map { SubscriptionCollectionIdSelector(searchOptions)(it) }
}
