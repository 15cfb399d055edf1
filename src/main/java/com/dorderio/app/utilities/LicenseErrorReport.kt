/*
 * Defers a feedback report on a license failure: invoking it passes the saved async context,
 * request parameters, payment result, reason and exception to showFeedback. LicenseMissingHandler
 * uses it as the contact action.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.ObtainLicenseCallback.Companion.showFeedback
import android.app.Activity
import app.network.NetworkResult
import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

internal class LicenseErrorReport(
    private val reason: String,
    private val e: Exception,
    private val asyncContext: AnkoAsyncContext<Activity>,
    private val joParams: JSONObject,
    private val paymentResult: NetworkResult<*>
) : () -> Unit {
    override fun invoke() {
        showFeedback(asyncContext, joParams, paymentResult, reason, e)
    }
}
