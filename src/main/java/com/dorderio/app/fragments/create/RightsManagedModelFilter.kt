/*
 * Keeps a map entry when at least one string in its list has a collection id in rightsManaged and
 * a provider title not in allLegacyModels. The key is ignored, and an empty list gives false.
 */
package com.dorderio.app.fragments.create

internal class RightsManagedModelFilter(
    private val rightsManaged: Set<String>,
    private val options: SearchOptions,
    private val allLegacyModels: Set<String>
) : (Any?) -> Boolean {

    override fun invoke(p1: Any?): Boolean {
        val (_, collectionIds) = p1 as Map.Entry<String, List<String>>

        return collectionIds.any {
            rightsManaged.contains(options.getCollectionId(it)) &&
                    options.getProviderTitle(it) !in allLegacyModels
        }
    }
}
