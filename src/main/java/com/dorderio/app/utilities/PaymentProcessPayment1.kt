/*
 * Handles the network reply to a payment request. It first hides the payment view, then treats the
 * payment as accepted only when the status is below 300 and the listener validates the JSON result
 * against the sent parameters. Otherwise it shows an error, passes the message on to
 * sendPaymentRequest, or offers a contact dialog.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.invitations.R
import app.core.logError
import app.core.logVerbose
import app.network.NetworkResult
import org.json.JSONObject
import app.display.ResourceHelper

internal class PaymentProcessPayment1(private val listener: PaymentHandler, private val joParams: JSONObject, private val payingWithCredits: Boolean, private val method: PaymentMethod, private val sourceOrToken: String) : (NetworkResult<*>) -> Unit {
    override fun invoke(response: NetworkResult<*>) {
        listener.paymentView?.setVisibilityOverridable(View.GONE)
        if (response.status < 300 && listener.isPaymentValid(response.result as? JSONObject, joParams)) {
            logVerbose("jsonResult: ${response.result}")
            listener.setLoading(true)
            // Loading is left on here, and the success event carries the item id, status, sent
            // parameters and raw result.
            Event("cmdNotifyPaymentSuccessful", listener.itemId, response.status, joParams.toString(), response.result).post(0L)

            // Paying with credits also triggers a fetch of the credit.
            if (payingWithCredits)
                listener.toolbarActivity?.fetchCreditNoCallback()
        } else this@PaymentProcessPayment1.run {
            // Only the first matching branch runs, so a response marked successful never reaches
            // the branches that log errors.
            when {
                response.success ->
                    listener.showCommonError(ResourceHelper.string(R.string.please_check_your_connection), false)
                // Quotes are removed before the emptiness check, so a 400 body made only of quotes
                // skips this branch and is handled by the String branch.
                response.status == 400 && (response.result as? String)?.replace("\"", "")?.isNotEmpty() == true -> {
                    logError(Exception("Process $method payment failed for $sourceOrToken, status ${response.status} ${response.result}"))
                    listener.showCommonError((response.result as String).removeSurrounding("\""), true)
                }
                response.result is JSONObject && (response.result as JSONObject).has("message") -> {
                    logError(Exception("Process $method payment failed for $sourceOrToken, status ${response.status} ${response.result}"))

                    val message = (response.result as JSONObject).getString("message")

                    if (response.status == 400)
                        listener.showCommonError(message, true)
                    else
                        listener.sendPaymentRequest("stripe", message, joParams)
                }
                response.result is String -> {
                    logError(Exception("Process $method payment failed for $sourceOrToken, status ${response.status} ${response.result}"))

                    listener.sendPaymentRequest("stripe", (response.result as String).removeSurrounding("\""), joParams)
                }
                // Reached only when the result is neither a JSONObject with a message nor a
                // String, and the contact action opens a feedback form with the request and
                // response.
                !listener.toolbarActivity.isOfflineWithToast -> {
                    logError(Exception("Process $method payment failed for $sourceOrToken, status ${response.status} ${response.result}"))

                    listener.setLoading(false)
                    listener.toolbarActivity?.showContactErrorDialog(onContactClick = PaymentProcessPayment11(listener, joParams, response))
                }
                else -> listener.setLoading(false)
            }
        }
    }
}
