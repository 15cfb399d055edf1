/*
 * Builds keys by filling the baseKey-plus-%s pattern through the inherited overload. Each non-null
 * argument is turned from snake case into title case without spaces, and nulls stay null.
 */
package com.dorderio.app.utilities.test

import com.dorderio.core.util.snakeCaseToTitle

open class NormalizedDynamicTestKey : PlaceholderTestKey() {
    private val placeholderKey = "$baseKey%s"

    override fun key(vararg args: Any?): String = key(placeholderKey, *args.map {
        it?.toString()?.let {
            it.snakeCaseToTitle().replace(" ", "")
        }
    }.toTypedArray())
}
