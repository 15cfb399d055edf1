/*
 * No-argument callback that opens the activity's feedback form. The attached data comes from an
 * OrderPrintFailureReason built from the network result and the request parameters.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showFeedbackFormAppendingData
import app.network.NetworkResult
import org.json.JSONObject

internal class OrderPrintFailureFeedback(
    private val activity: OrderPrintActivity,
    private val networkResult: NetworkResult<out JSONObject>,
    private val joParams: JSONObject
) : Function0<Unit> {
    override fun invoke() {
        activity.showFeedbackFormAppendingData(append = OrderPrintFailureReason(networkResult, joParams))
    }
}
