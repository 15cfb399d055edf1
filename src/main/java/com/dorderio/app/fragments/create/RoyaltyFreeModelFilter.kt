/*
 * Keeps a map entry when any string in its list has a collection id in royaltyFree and a provider
 * title outside allLegacyModels. The key is unused, and an empty list is rejected.
 */
package com.dorderio.app.fragments.create

internal class RoyaltyFreeModelFilter(
    private val royaltyFree: Set<String>,
    private val options: SearchOptions,
    private val allLegacyModels: Set<String>
) : (Any?) -> Boolean {

    override fun invoke(p1: Any?): Boolean {
        val (_, collectionIds) = p1 as Map.Entry<String, List<String>>

        return collectionIds.any {
            royaltyFree.contains(options.getCollectionId(it)) &&
                    options.getProviderTitle(it) !in allLegacyModels
        }
    }
}
