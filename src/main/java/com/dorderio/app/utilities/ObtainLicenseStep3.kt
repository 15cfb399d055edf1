/*
 * Handles a failed payment process call by refreshing the user's roles and then branching on the
 * outcome. A failed refresh shows a request error. Roles that still count as subscribed lead to an
 * error report. Otherwise a warning is logged and a toast says no subscription is active. All
 * three branches finish by passing null to callback.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.invitations.R
import org.jetbrains.anko.AnkoAsyncContext
import app.core.logError
import app.core.logWarning
import app.model.BrandKitItem
import app.network.NetworkResult
import org.json.JSONObject

internal class ObtainLicenseStep3(
    private val callback: (Activity, List<BrandKitItem>?) -> Unit, 
    private val licenseContentType: String?, 
    private val response: NetworkResult<Any?>, 
    private val joParams: JSONObject, 
    private val onError: ((Activity, String, Exception, JSONObject) -> Unit)?, 
    private val asyncContext: AnkoAsyncContext<Activity>
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        activity.updateUserRoles { success ->
            if (!success) {
                activity.showRequestError()
                callback(activity, null)
            } else if (isSubscribed()) {
                // Payment failed although the refreshed roles still show an active subscription
                val reason = "use_paid_${licenseContentType?.toLowerCaseUs() ?: "image"}_${response.status}_despite_subscription"
                val e = Exception("payment/gateway/stripe/process failed while subscribed with ${response.status} - ${response.result} ### params $joParams")
                logError(e)
                // The contact dialog appears only when onError is null, because invoke on a
                // non-null handler yields Unit and so stops the elvis.
                onError?.invoke(activity, reason, e, JSONObject().putRequestAndResponse(joParams, response)) ?:
                activity.showContactErrorDialog(reason, e) {
                    asyncContext.showFeedback(joParams, response, reason, e)
                }

                callback(activity, null)
            } else {
                logWarning(Exception("payment/gateway/stripe/process failed (because ROLE_PRO was revoked) with ${response.status} - ${response.result} ### params $joParams"))
                activity.iToastRes(R.string.you_have_no_active_subscriptions)
                callback(activity, null)
            }
        }
    }
}
