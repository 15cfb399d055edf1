/*
 * Mirrors the rights-managed filter but requires a royalty-free collection. It also needs a
 * non-legacy collection and provider title, and a cost label equal to type.
 */
package com.dorderio.app.fragments.create

fun MarketplaceRoyaltyFreeFilter(searchOptions: SearchOptions, allRoyaltyFreeCollections: Set<String>, allLegacyCollections: Set<String>, allLegacyModels: Set<String>, type: String) = { spec: String ->
    val col = searchOptions.getCollectionId(spec)

    col in allRoyaltyFreeCollections &&
    col !in allLegacyCollections &&
    searchOptions.getProviderTitle(spec) !in allLegacyModels &&
    searchOptions.getCostLabel(spec) == type
}
