/*
 * Keeps a map entry when any string in its list has a collection id in subscription and a provider
 * title not in allLegacyModels. The key is ignored, and an empty list is rejected.
 */
package com.dorderio.app.fragments.create

internal class SubscriptionModelFilter(
    private val subscription: Set<String>,
    private val options: SearchOptions,
    private val allLegacyModels: Set<String>
) : (Any?) -> Boolean {

    override fun invoke(p1: Any?): Boolean {
        val (_, collectionIds) = p1 as Map.Entry<String, List<String>>

        return collectionIds.any {
            subscription.contains(options.getCollectionId(it)) &&
                    options.getProviderTitle(it) !in allLegacyModels
        }
    }
}
