/*
 * Selects billing SKU details whose ID is in the annual list.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

class AnnualSkuFilter(private val annualSkus: List<String?>) : (SkuDetails) -> Boolean { override fun invoke(sku: SkuDetails) = annualSkus.contains(sku.sku) }
