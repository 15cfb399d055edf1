/*
 * Predicate for SKUs: outside the pro-plus flow only SKUs containing "discount" pass, and inside
 * it only those without.
 */
package com.dorderio.app.utilities

internal class DiscountSkuFilter(private val iab: SubscriptionIab) : (String) -> Boolean {
    override fun invoke(sku: String) = sku.contains("discount") != iab.isProPlusFlow
}
