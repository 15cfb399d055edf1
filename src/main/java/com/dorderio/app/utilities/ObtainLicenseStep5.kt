/*
 * Reports the given reason and exception through onError or a contact dialog, and always finishes
 * by handing callback a null list.
 */
package com.dorderio.app.utilities

import android.app.Activity
import org.jetbrains.anko.AnkoAsyncContext
import app.model.BrandKitItem
import app.network.NetworkResult
import org.json.JSONObject

internal class ObtainLicenseStep5(
    val onError: ((Activity, String, Exception, JSONObject) -> Unit)?, 
    val reason: String, 
    val e: Exception, 
    val callback: (Activity, List<BrandKitItem>?) -> Unit, 
    val joParams: JSONObject, 
    val response: NetworkResult<Any?>, 
    val asyncContext: AnkoAsyncContext<Activity>
    ) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        // Because a non-null handler's invoke returns Unit, the elvis branch runs only without
        // onError; its dialog action then posts feedback for the same request and response.
        onError?.invoke(activity, reason, e, JSONObject().putRequestAndResponse(joParams, response)) ?:
        activity.showContactErrorDialog(reason, e) {
            asyncContext.showFeedback(joParams, response, reason, e)
        }

        callback(activity, null)
    }
}
