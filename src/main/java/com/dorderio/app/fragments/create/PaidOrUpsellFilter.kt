/*
 * Keeps a map entry when any string in its list has a collection id, read through options, in paid
 * or upsell, and a provider title outside allLegacyModels. The key is ignored, and an empty list
 * is rejected.
 */
package com.dorderio.app.fragments.create

internal class PaidOrUpsellFilter(
    private val paid: Set<String>,
    private val options: SearchOptions,
    private val upsell: Set<String>,
    private val allLegacyModels: Set<String>
) : (Any?) -> Boolean {

    override fun invoke(p1: Any?): Boolean {
        val (_, collectionIds) = p1 as Map.Entry<String, List<String>>

        return collectionIds.any {
            (paid.contains(options.getCollectionId(it)) || upsell.contains(options.getCollectionId(it))) &&
                    options.getProviderTitle(it) !in allLegacyModels
        }
    }
}
