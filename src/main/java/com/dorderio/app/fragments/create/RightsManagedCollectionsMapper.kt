/*
 * Turns a map entry's list of strings into a lazy sequence. RightsManagedCollectionFilter, given
 * the constructor's sets and the nullable type, keeps the strings and
 * RightsManagedCollectionMapper converts them. The entry key is not read.
 */
package com.dorderio.app.fragments.create

internal class RightsManagedCollectionsMapper(
    private val options: SearchOptions,
    private val allRoyaltyFreeCollections: Set<String>,
    private val allLegacyCollections: Set<String>,
    private val allLegacyModels: Set<String>,
    private val type: String?
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        p1 as Map.Entry<String, List<String>>

        return p1.value.asSequence().filter(
            RightsManagedCollectionFilter(
                options = options,
                allRoyaltyFreeCollections = allRoyaltyFreeCollections,
                allLegacyCollections = allLegacyCollections,
                allLegacyModels = allLegacyModels,
                type = type
            )
        ).map(RightsManagedCollectionMapper(options))
    }
}
