/*
 * Handles, on the activity, a license that the lookup did not return after payment. A supplied
 * onError receives the reason, the exception and a JSON of the request and response. Without
 * onError, a contact-error dialog is shown, and its contact action sends a LicenseErrorReport.
 */
package com.dorderio.app.utilities

import android.app.Activity
import app.model.BrandKitItem
import app.network.NetworkResult
import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

internal class LicenseMissingHandler(
    private val onError: ((Activity, String, Exception, JSONObject) -> Unit)?,
    private val reason: String,
    private val e: Exception,
    private val callback: (Activity, List<BrandKitItem>?) -> Unit,
    private val joParams: JSONObject,
    private val paymentResult: NetworkResult<*>,
    private val asyncContext: AnkoAsyncContext<Activity>
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        onError?.invoke(activity, reason, e, JSONObject().putRequestAndResponse(joParams, paymentResult)) ?: run {
            activity.showContactErrorDialog(reason, e, onContactClick = LicenseErrorReport(reason, e, asyncContext, joParams, paymentResult))
        }

        // This runs after either branch, so the caller always receives null here.
        callback(activity, null)
    }
}
