/*
 * Function object that returns a purchase's SKU list unchanged from the billing library.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase

object PurchaseSkusGetter : Function1<Purchase, ArrayList<String>>
{
    override fun invoke(p: Purchase): ArrayList<String> {
        return p.skus
    }
}
