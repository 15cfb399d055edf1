/*
 * Selects billing SKU details whose ID is in the monthly list.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

class MonthlySkuFilter(private val monthlySkus: List<String?>) : (SkuDetails) -> Boolean { override fun invoke(sku: SkuDetails) = monthlySkus.contains(sku.sku) }
