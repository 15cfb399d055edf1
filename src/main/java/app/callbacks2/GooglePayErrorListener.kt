/*
 * Serves two unrelated roles, chosen by what the constructor received: a Google Pay task failure
 * listener and a billing consume listener. On failure, the exception's status code picks one of
 * three paths: a Google Play services resolution dialog, a connection toast, or reporting the
 * error through sendPaymentRequest. On consume, the billing result is logged and the waiting
 * counter is released through SessionListener. Each method casts both fields for its own role, so
 * calling the method of the other role throws ClassCastException.
 */
package app.callbacks2

import com.dorderio.app.utilities.logBillingResult
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.SessionListener
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.showDialogSafely
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.invitations.R
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.OnFailureListener
import kotlin.jvm.internal.Ref
import app.core.logError
import app.core.logThrowable
import app.core.logWarning
import org.json.JSONObject

/**
 * Used as a Google Pay failure listener ([first] is the [GooglePay], [second] the log data)
 * and as a consume listener ([first] is the waiting counter, [second] the [BillingHelper]).
 */
class GooglePayErrorListener(
    private val first: Any,
    private val second: Any
) : OnFailureListener, ConsumeResponseListener {
    override fun onFailure(exc: Exception) {
        val googlePay = first as GooglePay
        val logData = second as JSONObject

        try {
            // Only ApiException carries a status code. Any other exception gives null, which
            // matches neither of the first two branches, so it is reported with its message.
            val errorCode = (exc as? ApiException)?.statusCode
            when {
                // Let the user resolve problems with Google Play services
                errorCode != null && GoogleApiAvailability.getInstance().isUserResolvableError(errorCode) -> {
                    logWarning(exc)
                    // Returns from onFailure without showing anything when toolbarActivity is
                    // null. getErrorDialog can also return null, and then the safe call skips
                    // showing.
                    GoogleApiAvailability.getInstance().getErrorDialog(
                        googlePay.toolbarActivity ?: return,
                        errorCode,
                        4124
                    )?.showDialogSafely()
                }
                errorCode == CommonStatusCodes.NETWORK_ERROR -> {
                    logWarning(exc)
                    iToastRes(googlePay.toolbarActivity, R.string.please_check_your_connection)
                }
                else -> {
                    logError(exc)
                    when (errorCode) {
                        // Developer errors are reported with a fixed reason built from the status
                        // code name in lower case, for example "google_pay_developer_error",
                        // instead of the exception message.
                        CommonStatusCodes.DEVELOPER_ERROR ->
                            googlePay.sendPaymentRequest("google_pay", "google_pay_" + CommonStatusCodes.getStatusCodeString(CommonStatusCodes.DEVELOPER_ERROR).toLowerCaseUs(), logData)
                        else -> googlePay.sendPaymentRequest("google_pay", exc.message ?: exc.toString(), logData)
                    }
                }
            }
        } catch (t: Throwable) {
            // A throw while handling, such as from the dialog, the toast or the first
            // sendPaymentRequest, is logged together with the original exception. The payment
            // request is then sent with the new throwable's message.
            logThrowable(6, t)
            logError(exc)
            googlePay.sendPaymentRequest("google_pay", t.message ?: t.toString(), logData)
        }
    }

    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        val waiting = first as Ref.IntRef
        val iab = second as BillingHelper
        logBillingResult(billingResult)
        // The waiting slot is released whatever the consume result was; the result itself is only
        // logged.
        SessionListener.releaseWaiting(waiting, iab)
    }
}
