/*
 * Delivers a license outcome on the activity. The callback gets the assets when success holds
 * true; otherwise a request error is shown and it gets null. When both a reason and an exception
 * exist, they go to onError if one is given, or else to a suggest-contact dialog.
 */
package com.dorderio.app.utilities

import android.app.Activity
import app.model.BrandKitItem
import app.network.NetworkResult
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

internal class LicenseDialogHandler(
    private val callback: (Activity, List<BrandKitItem>?) -> Unit,
    private val success: Ref.ObjectRef<Boolean?>,
    private val assets: List<BrandKitItem>?,
    private val reason: String?,
    private val e: Exception?,
    private val onError: ((Activity, String, Exception, JSONObject) -> Unit)?,
    private val joParams: JSONObject,
    private val paymentResult: NetworkResult<Any>,
    private val asyncContext: AnkoAsyncContext<Activity>
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        // success is a shared mutable ref that is read at call time, so null counts as failure
        // just as false does.
        callback(activity, if (success.element == true) assets else activity.run {
            showRequestError()
            null
        })

        // This check is separate from success, so an error is reported even after assets were
        // delivered.
        if (reason != null && e != null) {
            onError?.invoke(activity, reason, e, JSONObject().putRequestAndResponse(joParams, paymentResult)) ?: kotlin.run {
                showSuggestContactDialog(activity, reason, handleCancel = LicenseSupportFeedback(reason, e, asyncContext, joParams, paymentResult))
            }
        }
    }
}
