/*
 * Turns an entry's List<String> value into a lazy sequence of collection ids.
 */
package com.dorderio.app.fragments.create

/**
 * Only specs that pass MarketplaceRoyaltyFreeFilter are kept. Nothing is evaluated until the
 * caller consumes the sequence.
 */
fun MarketplaceRoyaltyFreeEntries(searchOptions: SearchOptions, allRoyaltyFreeCollections: Set<String>, allLegacyCollections: Set<String>, allLegacyModels: Set<String>, type: String) = { it: Map.Entry<*, *> ->
    (it.value as List<String>).asSequence()
        .filter { MarketplaceRoyaltyFreeFilter(searchOptions, allRoyaltyFreeCollections, allLegacyCollections, allLegacyModels, type)(it) }
        .map { RoyaltyFreeCollectionIdSelector(searchOptions)(it) }
}
