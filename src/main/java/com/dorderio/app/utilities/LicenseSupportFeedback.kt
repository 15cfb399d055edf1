/*
 * Defers a showFeedback call that carries a license error's reason and exception, the async
 * context, the request parameters and the payment result. LicenseDialogHandler uses it as the
 * cancel action of its suggest-contact dialog.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.ObtainLicenseCallback.Companion.showFeedback
import android.app.Activity
import app.network.NetworkResult
import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

internal class LicenseSupportFeedback(
    private val reason: String,
    private val e: Exception,
    private val asyncContext: AnkoAsyncContext<Activity>,
    private val joParams: JSONObject,
    private val paymentResult: NetworkResult<Any>
) : () -> Unit {
    override fun invoke() {
        showFeedback(asyncContext, joParams, paymentResult, reason, e)
    }
}
