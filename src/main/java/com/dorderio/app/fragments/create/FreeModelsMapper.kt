/*
 * Turns a map entry of a collection key and its list of strings into a lazy sequence.
 * FreeModelFilter, built with the entry key as collectionId, keeps the strings and FreeModelMapper
 * converts them, but only when the caller iterates the sequence.
 */
package com.dorderio.app.fragments.create

internal class FreeModelsMapper(
    private val options: SearchOptions,
    private val allFreeModels: Set<String>,
    private val allLegacyModels: Set<String>,
    private val allLegacyCollections: Set<String>
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        p1 as Map.Entry<String, List<String>>

        return p1.value.asSequence().filter(
            FreeModelFilter(
                options = options,
                allFreeModels = allFreeModels,
                allLegacyModels = allLegacyModels,
                allLegacyCollections = allLegacyCollections,
                collectionId = p1.key
            )
        ).map(FreeModelMapper(options))
    }
}
