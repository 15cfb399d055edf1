/*
 * Loads the inventory to check for existing purchases, then continues with andDo. The third
 * argument calls andDo directly, while VerifyExistingPurchase2 wraps the same andDo.
 */
package com.dorderio.app.utilities

import app.callbacks2.AppConfig

internal class VerifyExistingPurchase(
    private val iab: SubscriptionIab,
    private val andDo: () -> Unit
) : () -> Unit {
    override fun invoke() {
        var subscriptionSkus: List<String>? = null
        var oneTimeSkus: List<String>? = null

        // SKU lists are only passed while setup is incomplete
        if (!iab.isSetupComplete) subscriptionSkus = AppConfig.subscriptionSkus?.also { iab.flavor }

        if (!iab.isSetupComplete) {
            oneTimeSkus = AppConfig.oneTimeSkus
            iab.flavor
        }

        // When setup is complete, both SKU lists stay null.
        iab.loadInventory(oneTimeSkus, subscriptionSkus, { andDo() }, VerifyExistingPurchase2(iab, andDo))
    }
}
