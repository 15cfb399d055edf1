/*
 * Passes a consume result to handleBillingResult, then hands the shared waiting counter and
 * billing helper to SessionListener.releaseWaiting; a Ref.IntRef lets several listeners share one
 * mutable count.
 */
package app.callbacks2

import app.util.handleBillingResult
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.SessionListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import kotlin.jvm.internal.Ref

class BillingWaitListener(
    val waiting: Ref.IntRef,
    val billingHelper: BillingHelper,
    val index: Int
) : ConsumeResponseListener {
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        // Both branches run the same steps, so index does not change what happens.
        when (index) {
            0 -> {
                handleBillingResult(billingResult)
                SessionListener.releaseWaiting(waiting, billingHelper)
            }
            else -> {
                handleBillingResult(billingResult)
                SessionListener.releaseWaiting(waiting, billingHelper)
            }
        }
    }
}
