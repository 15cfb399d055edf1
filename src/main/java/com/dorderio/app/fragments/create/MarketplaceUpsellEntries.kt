/*
 * Lazily yields the collection ids of an entry's upsell specs. The filter may remove models from
 * allUpsellModels while the sequence is consumed.
 */
package com.dorderio.app.fragments.create

/**
 * The whole list is passed so the filter can check every collection of a model. For example, if
 * model m's collections are all in subscription, the first m spec removes m.
 */
fun MarketplaceUpsellEntries(searchOptions: SearchOptions, allUpsellModels: MutableSet<String>, allLegacyModels: Set<String>, subscription: Set<String>, allLegacyCollections: Set<String>) = { it: Map.Entry<*, *> ->
    val specification = it.value as List<String>

    specification.asSequence()
        .filter { MarketplaceUpsellFilter(searchOptions, allUpsellModels, allLegacyModels, subscription, allLegacyCollections, specification)(it) }
        .map { UpsellCollectionIdSelector(searchOptions)(it) }
}
