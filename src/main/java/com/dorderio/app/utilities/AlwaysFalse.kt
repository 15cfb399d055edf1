/*
 * Stateless singleton predicate that answers false on every invocation.
 */
package com.dorderio.app.utilities

internal object AlwaysFalse : () -> Boolean {
    override fun invoke() = false
}
