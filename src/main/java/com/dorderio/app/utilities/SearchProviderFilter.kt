/*
 * True for any string that does not start with the provider prefix.
 */
package com.dorderio.app.utilities

internal class SearchProviderFilter(private val provider: String) : (String) -> Boolean {
    override fun invoke(item: String) = !item.startsWith(provider)
}
