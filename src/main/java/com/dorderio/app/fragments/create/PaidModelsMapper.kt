/*
 * Turns a map entry's list of strings into a sequence of the strings kept by PaidModelFilter and
 * converted by PaidModelMapper. The filter is built only from the constructor's sets, so the entry
 * key is not read.
 */
package com.dorderio.app.fragments.create

internal class PaidModelsMapper(
    private val options: SearchOptions,
    private val allPaidModels: Set<String>,
    private val allLegacyModels: Set<String>,
    private val free: Set<String>,
    private val subscription: Set<String>,
    private val allLegacyCollections: Set<String>
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        p1 as Map.Entry<String, List<String>>

        // The sequence is lazy, so filtering and mapping run only when the caller iterates it.
        return p1.value.asSequence().filter(
            PaidModelFilter(
                options = options,
                allPaidModels = allPaidModels,
                allLegacyModels = allLegacyModels,
                free = free,
                subscription = subscription,
                allLegacyCollections = allLegacyCollections
            )
        ).map(PaidModelMapper(options))
    }
}
