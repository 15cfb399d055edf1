/*
 * Connects a checkout to Google Pay through the Play Services Wallet API, with Stripe's
 * GooglePayJsonFactory building the request JSON. setupGooglePay creates the payments client and
 * uses the saved readiness answer to decide whether to run a full readiness check, a delayed
 * checkIsReadyToPay, or nothing. showLoadingAndCheck refreshes config and sends isReadyToPay,
 * while requestPaymentData opens the payment sheet under request code 4123. handleActivityResult
 * turns that result into a Stripe Token or a reported failure, and repeats the readiness check
 * when a resolution launched under 4124 comes back OK. The factory and key live in the
 * process-wide GooglePayState object, so every implementer shares them.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.callbacks2.GooglePayCancelListener
import app.callbacks2.GooglePayCompleteListener
import app.callbacks2.GooglePayErrorListener
import app.callbacks2.MultiDismissListener
import com.dorderio.app.Dorderio
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.intentToString
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.invitations.R
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.stripe.android.GooglePayConfig
import com.stripe.android.GooglePayJsonFactory
import com.stripe.android.model.Token
import app.callbacks2.AppConfig
import app.core.logError
import app.core.logInfo
import app.core.logThrowable
import app.core.logWarning
import org.json.JSONObject
import app.display.localizedString
import java.util.Currency
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Implementers supply walletClient, supportsGooglePay and checkIsReadyToPay; the other methods are
 * defaults that also call members used unqualified here, such as toolbarActivity, paymentView and
 * sendPaymentRequest.
 */
interface GooglePay : Stripe {
    /**
     * Mutable holder for the PaymentsClient; setupGooglePay replaces the whole holder each time it
     * runs.
     */
    class GooglePayClient(@JvmField var client: PaymentsClient)

    /**
     * Must be assigned, which setupGooglePay does, before showLoadingAndCheck or
     * requestPaymentData read its client.
     */
    var walletClient: GooglePayClient

    /**
     * Three states: false when allowGooglePay is off, a value restored from the saved Bundle, or
     * null meaning not yet known; null makes setupGooglePay run the full check and makes
     * saveCardState drop the saved key.
     */
    var supportsGooglePay: Boolean?

    object GooglePayState {
        // Built lazily by whichever of showLoadingAndCheck or requestPaymentData runs first, then
        // reused; stripeKey is read only at that moment, so changing it later leaves an existing
        // factory unchanged.
        @JvmField
        var jsonFactory: GooglePayJsonFactory? = null

        // When null, factory creation falls back to a string resource chosen by the release and
        // live flags.
        @JvmField
        var stripeKey: String? = null
    }

    /**
     * setupGooglePay calls this after a delay when the saved answer is true; anything it throws
     * there is caught and logged.
     */
    fun checkIsReadyToPay()

    /** Whether this checkout offers Google Pay at all. */
    val allowGooglePay: Boolean get() = true

    /** [googlePayEnabled] as far as the items paid for allow Google Pay; null while unknown. */
    fun isGooglePayEnabled(googlePayEnabled: Boolean?): Boolean? = googlePayEnabled

    /**
     * The isReadyToPay request is built and sent only inside the updateConfig callback, after the
     * progress dialog and its dismiss listener are in place.
     */
    private fun showLoadingAndCheck(activity: ToolbarActivity) {
        activity.showProgress(R.string.loading)
        activity.progressDialog?.setOnDismissListener(MultiDismissListener(this, 3))

        updateConfig(activity) {
            // A missing config only shows a toast; the check below still runs.
            if (Dorderio.config == null) iToastRes(toolbarActivity, R.string.please_check_your_connection)

            // The test key is used only when the build is neither release nor live, the same rule
            // that picks the Wallet environment in setupGooglePay.
            if (GooglePayState.jsonFactory == null) {
                GooglePayState.jsonFactory = GooglePayJsonFactory(
                    GooglePayConfig(
                        GooglePayState.stripeKey ?: localizedString(
                            if (!AppConfig.isRelease && !AppConfig.isLive) R.string.print_stripe_key_test
                            else R.string.print_stripe_key_live
                        )
                    ),
                    true
                )
            }

            // Non-null here because the block above assigns it whenever it was empty.
            val factory = GooglePayState.jsonFactory!!

            // Asks for no billing address requirement and no phone number, with the full address
            // format.
            val isReadyToPayRequest = factory.createIsReadyToPayRequest(
                GooglePayJsonFactory.BillingAddressParameters(
                    isRequired = false,
                    format = GooglePayJsonFactory.BillingAddressParameters.Format.Full,
                    isPhoneNumberRequired = false
                )
            )

            val googlePayReadyJson = isReadyToPayRequest.toString()

            logInfo("Google Pay isReadyToPay: $googlePayReadyJson")

            // The task completes asynchronously; its outcome reaches the three listeners, each
            // given this instance, and the failure listener also gets the request object.
            val task = walletClient.client.isReadyToPay(
                IsReadyToPayRequest.fromJson(googlePayReadyJson)
            )

            with(task) {
                addOnCompleteListener(GooglePayCompleteListener(this@GooglePay))
                addOnFailureListener(GooglePayErrorListener(this@GooglePay, isReadyToPayRequest))
                addOnCanceledListener(GooglePayCancelListener(this@GooglePay))
            }
        }
    }

    /**
     * Does nothing when toolbarActivity is null; otherwise the sheet result arrives later through
     * handleActivityResult.
     */
    fun requestPaymentData(
        transactionId: String?,
        countryCode: String?
    ) {
        toolbarActivity?.run {
            // Falls back to USD when no currency is set.
            val currencyCode = currency ?: "USD"

            refreshPayment()

            // The payment view is shown before the sheet opens; the failure and cancel paths in
            // handleActivityResult hide it again.
            paymentView?.setVisibilityOverridable(View.VISIBLE)

            if (GooglePayState.jsonFactory == null) {
                GooglePayState.jsonFactory = GooglePayJsonFactory(
                    GooglePayConfig(
                        GooglePayState.stripeKey ?: localizedString(
                            if (!AppConfig.isRelease && !AppConfig.isLive) R.string.print_stripe_key_test
                            else R.string.print_stripe_key_live
                        )
                    ),
                    true
                )
            }

            // totalPrice is in minor units: for USD, which has two fraction digits, a price of
            // 12.34 becomes 12.34 × 100 = 1234; for JPY, with zero digits, 500.0 stays 500.
            // roundToInt rounds to the nearest integer, and Currency.getInstance throws for an
            // unknown code.
            val transactionInfo = GooglePayJsonFactory.TransactionInfo(
                currencyCode = currencyCode,
                totalPriceStatus = GooglePayJsonFactory.TransactionInfo.TotalPriceStatus.Final,
                countryCode = countryCode,
                transactionId = transactionId,
                totalPrice = ((price ?: -1.0) * 10.0.pow(Currency.getInstance(currencyCode).defaultFractionDigits)).roundToInt(),
                checkoutOption = GooglePayJsonFactory.TransactionInfo.CheckoutOption.CompleteImmediatePurchase
            )

            val factory = GooglePayState.jsonFactory!!

            // Shipping address is not required, with an empty allowed-country set.
            val paymentDataRequest = factory.createPaymentDataRequest(
                transactionInfo,
                GooglePayJsonFactory.BillingAddressParameters(
                    isRequired = false,
                    format = GooglePayJsonFactory.BillingAddressParameters.Format.Full,
                    isPhoneNumberRequired = false
                ),
                GooglePayJsonFactory.ShippingAddressParameters(false, emptySet(), false),
                false,
                GooglePayJsonFactory.MerchantInfo("Example Merchant Inc")
            )

            val googlePayRequestJson = paymentDataRequest.toString()

            logInfo("Google Pay loadPaymentData: $googlePayRequestJson")

            val task = walletClient.client.loadPaymentData(
                PaymentDataRequest.fromJson(googlePayRequestJson)
            )

            // The 4123 code passed here is the one handleActivityResult matches to read the
            // sheet's result.
            if (!isDestroyed) {
                AutoResolveHelper.resolveTask(task, this, 4123)
            }
        }
    }

    /**
     * Must run before the other methods, since it assigns walletClient.
     */
    override fun setupGooglePay(
        savedInstanceState: Bundle?,
        activity: ToolbarActivity
    ) {
        // A disallowed checkout is forced to false even when the saved state says otherwise.
        supportsGooglePay = if (!allowGooglePay) false
        else if (savedInstanceState?.containsKey("SUPPORTS_GOOGLE_PAY") == true) savedInstanceState.getBoolean("SUPPORTS_GOOGLE_PAY")
        else null

        // Test environment only when neither release nor live; production otherwise.
        val walletOptions = Wallet.WalletOptions.Builder()
            .setEnvironment(
                if (!AppConfig.isRelease && !AppConfig.isLive) WalletConstants.ENVIRONMENT_TEST
                else WalletConstants.ENVIRONMENT_PRODUCTION
            )
            .build()

        walletClient = GooglePayClient(Wallet.getPaymentsClient(activity, walletOptions))

        // If isReadyToPay returned {@code false} first, don't check again.
        val supported = supportsGooglePay
        // null runs the full check with a loading dialog, true only re-runs checkIsReadyToPay
        // after a delay, and false does nothing.
        if (supported == null)
            showLoadingAndCheck(activity)
        else if (supported == true)
            runAfterDelay {
                try {
                    checkIsReadyToPay()
                } catch (e: Throwable) {
                    logThrowable(6, e)
                }
            }
    }

    /**
     * Handle a resolved activity from the Google Pay payment sheet.
     *
     * @param requestCode the request code originally supplied to AutoResolveHelper.
     * @param resultCode the result code returned by the Google Pay API.
     * @param data an Intent from the Google Pay API containing payment or error data.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 4124 is the code used below when launching a status resolution; if it returns OK,
        // readiness is checked again, or nothing happens when toolbarActivity is null.
        if (requestCode == 4124 && resultCode == Activity.RESULT_OK) {
            showLoadingAndCheck(toolbarActivity ?: return)
        } else if (requestCode == 4123) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The token sits as a JSON string at paymentMethodData.tokenizationData.token,
                    // so it is parsed a second time before Token.fromJson.
                    val paymentData = data?.let { PaymentData.getFromIntent(it) }
                    val token = if (paymentData != null) {
                        try {
                            Token.fromJson(
                                JSONObject(
                                    JSONObject(paymentData.toJson()).getJSONObject("paymentMethodData")
                                        .getJSONObject("tokenizationData")
                                        .getString("token")
                                )
                            )
                        } catch (e: Throwable) {
                            // On a parse failure, the view is hidden and the error is reported
                            // with the raw payment JSON, then the method returns so the null-token
                            // branch below does not report it again.
                            paymentView?.setVisibilityOverridable(View.GONE)
                            logError(e)
                            val message = e.localizedMessage
                                ?: e.message
                                ?: e::class.java.simpleName
                            // If the payment data itself cannot be parsed, a description of the
                            // intent is sent instead, or null when there is no intent.
                            val json = try {
                                JSONObject(paymentData.toJson())
                            } catch (t: Throwable) {
                                logError(t)
                                if (data != null) {
                                    JSONObject().put("intent", intentToString(data))
                                } else {
                                    null
                                }
                            }
                            sendPaymentRequest("google_pay", message, json)
                            return
                        }
                    } else {
                        null
                    }

                    // token is null when data or paymentData was null, or when Token.fromJson gave
                    // no token.
                    if (token != null) {
                        handleToken(token)
                    } else {
                        paymentView?.setVisibilityOverridable(View.GONE)
                        val json = if (data != null) JSONObject().put("intent", intentToString(data)) else null
                        val message = "Intent data missing or invalid on Google Pay success ${json ?: ""}"
                        logError(Exception(message))
                        sendPaymentRequest("google_pay", message, json)
                    }
                }

                // Cancelling only hides the view, clears loading and shows a toast; nothing is
                // reported.
                Activity.RESULT_CANCELED -> {
                    paymentView?.setVisibilityOverridable(View.GONE)
                    setLoading(false)
                    iToastRes(toolbarActivity, R.string.request_cancelled)
                }

                // Value passed in AutoResolveHelper
                AutoResolveHelper.RESULT_ERROR -> {
                    paymentView?.setVisibilityOverridable(View.GONE)

                    // status may be null, which the final else branch covers.
                    val status = AutoResolveHelper.getStatusFromIntent(data)
                    val activity = toolbarActivity

                    // Offline is checked first, and a status with a resolution is handled before
                    // any status code test, so it never reaches the network or developer-error
                    // branches.
                    if (activity != null && isOfflineWithToast(activity)) {
                        // Offline toast already handled
                        setLoading(false)
                    } else when {
                        status?.hasResolution() == true -> {
                            setLoading(false)
                            logWarning(Exception("Google Pay failed with status ${status.statusCode} - ${status.statusMessage}"))
                            // The !! relies on hasResolution being true; the result comes back
                            // under 4124.
                            toolbarActivity?.startIntentSenderForResult(status.resolution!!.intentSender, 4124, null, 0, 0, 0)
                        }
                        // A network error only shows a toast; no payment report is sent.
                        status?.statusCode == CommonStatusCodes.NETWORK_ERROR -> {
                            logWarning(Exception("Google Pay failed with status ${status.statusCode} - ${status.statusMessage}"))
                            iToastRes(toolbarActivity, R.string.please_check_your_connection)
                        }
                        status?.statusCode == CommonStatusCodes.DEVELOPER_ERROR -> {
                            logError(Exception("Google Pay failed with status ${status.statusCode} - ${status.statusMessage}"))
                            // The status code name is lower-cased into the message, for example
                            // DEVELOPER_ERROR becomes google_pay_developer_error.
                            sendPaymentRequest("google_pay", "google_pay_${CommonStatusCodes.getStatusCodeString(status.statusCode).toLowerCaseUs()}")
                        }
                        status != null -> {
                            logError(Exception("Google Pay failed with status ${status.statusCode} - ${status.statusMessage}"))
                            sendPaymentRequest("google_pay", "Google Pay ${status.statusCode} - ${status.statusMessage}")
                        }
                        else -> {
                            val json = if (data != null) JSONObject().put("intent", intentToString(data)) else null
                            val message = "Intent data missing or invalid on Google Pay failure ${json ?: ""}"
                            logError(Exception(message))
                            sendPaymentRequest("google_pay", message, json)
                        }
                    }
                }
            }
        }
    }

    /**
     * super runs first, then the key is written, or removed when the answer is unknown, so no
     * earlier value stays in the Bundle.
     */
    override fun saveCardState(outState: Bundle) {
        super.saveCardState(outState)
        supportsGooglePay?.let { outState.putBoolean("SUPPORTS_GOOGLE_PAY", it) } ?: outState.remove("SUPPORTS_GOOGLE_PAY")
    }
}
