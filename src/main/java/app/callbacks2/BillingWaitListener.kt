package app.callbacks2

import app.util.handleBillingResult
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.SessionListener
import h.e_2
import h.g_2
import kotlin.jvm.internal.Ref

class BillingWaitListener(
    val waiting: Ref.IntRef,
    val billingHelper: BillingHelper,
    val index: Int
) : g_2 {
    /**
     * Every index takes the same path: the result is handled, then waiting is passed to
     * releaseWaiting.
     */
    override fun a(billingResult: e_2, purchaseToken: String) {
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
