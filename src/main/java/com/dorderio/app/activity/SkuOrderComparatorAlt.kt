/*
 * Sorts SKU details by the position of their ID in a given list.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

/**
 * IDs missing from the list get index -1 and sort first.
 */
class SkuOrderComparatorAlt(private val list: List<String>) : Comparator<SkuDetails> { override fun compare(sku: SkuDetails, sku1: SkuDetails) = compareValues(list.indexOf(sku.sku), list.indexOf(sku1.sku)) }
