package com.dorderio.app.fragments.create

/**
 * A spec passes only when its provider is free and neither provider nor collection is legacy.
 */
fun MarketplaceFreeFilter(searchOptions: SearchOptions, allFreeModels: Set<String>, allLegacyModels: Set<String>, allLegacyCollections: Set<String>, provider: String) = { spec: String ->
    val p = searchOptions.getProviderTitle(spec)

    // "pro" models do not count as free for the "sstk" provider
    p in allFreeModels &&
    p !in allLegacyModels &&
    searchOptions.getCollectionId(spec) !in allLegacyCollections &&
    !(p == "pro" && provider == "sstk")
}
