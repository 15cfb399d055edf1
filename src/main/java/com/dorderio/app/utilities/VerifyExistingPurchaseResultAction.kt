/*
 * Ignores the purchase query result and runs the optional follow-up, doing nothing when it is
 * null.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.PurchaseQueryResult

class VerifyExistingPurchaseResultAction(private val andDo: (() -> Unit)?) : Function1<PurchaseQueryResult, Unit>
{
    override fun invoke(ignore: PurchaseQueryResult) {
        andDo?.invoke()
    }
}
