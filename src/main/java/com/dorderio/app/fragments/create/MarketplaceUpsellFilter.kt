package com.dorderio.app.fragments.create

/**
 * Mutates allUpsellModels while filtering; the result is computed before removal, so the
 * triggering spec is judged with its model still present.
 */
fun MarketplaceUpsellFilter(searchOptions: SearchOptions, allUpsellModels: MutableSet<String>, allLegacyModels: Set<String>, subscription: Set<String>, allLegacyCollections: Set<String>, specification: List<String>) = { it: String ->
    val p = searchOptions.getProviderTitle(it)
    val col = searchOptions.getCollectionId(it)

    (p in allUpsellModels && p !in allLegacyModels && col !in subscription && col !in allLegacyCollections).also { _ ->
        // An upsell model is dropped once every collection of that model in the specification is in the subscription
        if (p in allUpsellModels && specification.asSequence().filter(UpsellModelFilter(searchOptions, p)).all { searchOptions.getCollectionId(it) in subscription })
            allUpsellModels.remove(p)
    }
}
