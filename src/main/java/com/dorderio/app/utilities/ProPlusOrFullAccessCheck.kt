/*
 * Returns isProPlus when any SKU of the purchase contains ".pro.", otherwise isFullAccess, typed
 * as Any.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase

class ProPlusOrFullAccessCheck(private val purchase: Purchase) : Function0<Any>
{
    override fun invoke(): Any {
        return if (purchase.skus.any { ".pro." in it }) isProPlus else isFullAccess
    }
}
