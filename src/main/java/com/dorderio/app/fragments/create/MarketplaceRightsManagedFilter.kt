/*
 * Accepts a spec whose collection is neither royalty-free nor legacy and whose provider title is
 * not legacy.
 */
package com.dorderio.app.fragments.create

/**
 * The cost label must also equal type exactly, so the same spec can pass for one type and fail for
 * another.
 */
fun MarketplaceRightsManagedFilter(searchOptions: SearchOptions, allRoyaltyFreeCollections: Set<String>, allLegacyCollections: Set<String>, allLegacyModels: Set<String>, type: String) = { spec: String ->
    val col = searchOptions.getCollectionId(spec)

    col !in allRoyaltyFreeCollections &&
    col !in allLegacyCollections &&
    searchOptions.getProviderTitle(spec) !in allLegacyModels &&
    searchOptions.getCostLabel(spec) == type
}
