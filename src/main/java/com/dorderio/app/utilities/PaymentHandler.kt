package com.dorderio.app.utilities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.core.util.showAlertWithButtonDescriptions
import app.dialogs.ServerUrls
import org.json.JSONObject

/**
 * A checkout (Stripe, GooglePay and LicensePayment build on it): what is paid for, the payment
 * sent to the gateway with a card token, a saved card or credits, and how its result is shown.
 */
interface PaymentHandler {

    val toolbarActivity: ToolbarActivity?

    val paymentView: View?

    val price: Double?

    /** ISO code of the price's currency; null is US dollars. */
    val currency: String?

    /** Key of the payment method, as analytics reports it. */
    val paymentMethodName: String

    val itemId: String

    val productId: String

    fun logCheckoutStart(isUpgradeOrUpscale: Boolean)

    fun logCheckoutComplete()

    /** Shows or hides the payment's progress. */
    fun setLoading(loading: Boolean) {
        paymentView?.setVisibilityOverridable(if (loading) View.VISIBLE else View.GONE)
    }

    /** Called as a payment request starts. */
    fun refreshPayment() = logCheckoutComplete()

    fun setupGooglePay(savedInstanceState: Bundle?, activity: ToolbarActivity) {}

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun saveCardState(outState: Bundle) {}

    /** Whether the gateway's [joResult] completes the payment sent with [joParams]. */
    fun isPaymentValid(joResult: JSONObject?, joParams: JSONObject): Boolean

    fun onPaid(joResponse: JSONObject?, joParams: JSONObject): Boolean = true

    /** Pays with a card token or saved card id ([token]); builds the parameters for [startPayment]. */
    fun preparePayment(token: String?, tokenData: String? = null)

    /**
     * Sends the payment to the gateway. A failed reply is shown, never taken as paid.
     */
    fun startPayment(token: String?, tokenData: String?, joParams: JSONObject, paymentMethod: PaymentMethod = PaymentMethod.CARD,
                     payingWithCredits: Boolean = false, creditsOnly: Boolean = false) {
        val params = JSONObject(joParams.toString()).put("payment_method", paymentMethod.key)
        if (!creditsOnly) params.put("source", token)
        tokenData?.let { params.put("token_data", it) }
        if (payingWithCredits) params.put("use_credits", true)
        FirestarterK<Any?>(toolbarActivity, "payment/gateway/stripe/process", jsonToRequestBody(params), ServerUrls.baseUrl,
            readBodyOnFailure = true,
            callback = PaymentProcessPayment1(this, joParams, payingWithCredits, paymentMethod, token ?: "credits"))
    }

    /** Reports a payment error of [errorSource], offering the feedback form with [data]. */
    fun sendPaymentRequest(errorSource: String, error: String, data: JSONObject? = null) {
        paymentView?.setVisibilityOverridable(View.GONE)
        setLoading(false)
        toolbarActivity?.showContactErrorDialog("payment_issue", onContactClick = PaymentShowError1(this, data, errorSource, error))
    }

    /** Shows the gateway's [message]; one [notLocalized] can be translated. */
    fun showCommonError(message: String, notLocalized: Boolean) {
        setLoading(false)
        toolbarActivity?.createAlertCompatWithMessage(message, null) {
            PaymentShowCommonError1(notLocalized, this@PaymentHandler, message)(this)
        }?.showAlertWithButtonDescriptions()
    }
}
