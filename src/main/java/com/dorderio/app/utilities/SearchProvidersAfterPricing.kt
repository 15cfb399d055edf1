/*
 * After the pricing step, a true result retries the provider lookup with SearchProvidersCached as
 * the response handler, while false reports null to the callback.
 */
package com.dorderio.app.utilities

import android.content.Context

internal class SearchProvidersAfterPricing(
    private val c: Context,
    private val callback: (Map<String, List<String>>?) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success)
            c.fetchWithDefaultTimeout(true, response = SearchProvidersCached(callback, c))
        else
            callback(null)
    }
}
