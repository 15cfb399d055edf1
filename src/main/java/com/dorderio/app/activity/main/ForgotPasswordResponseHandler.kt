/*
 * Handles the reply to a forgot-password request from LoginActivity: it hides the activity's
 * progress indicator, then picks an outcome from the result and the shared GoogleAuthentication
 * flags. A success reply shows a two-line confirmation, any other reply asks the user to check the
 * email, and a missing result leads to a one-time contact suggestion or the generic request error.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import app.callbacks2.AppConfig
import app.network.NetworkResult
import org.json.JSONObject
import app.display.getStringWithArgs

class ForgotPasswordResponseHandler(private val activity: LoginActivity) : (NetworkResult<Any>) -> Unit {
    override fun invoke(response: NetworkResult<Any>) {
        with(activity) {
            setProgressVisibility(View.GONE)
        }

        val json = response.result

        // The result is read as a JSONObject, and success means its type field equals "success"
        // exactly.
        if (json != null && (json as JSONObject).optString("type") == "success") {
            if (GoogleAuthentication.emailSignInFailed == false)
                GoogleAuthentication.emailSignInFailed = true

            val msg = "${activity.getString(
                    R.string.we_have_sent_an_email_to_your_specified_address_etc
            )}\n${activity.getString(
                    R.string.if_you_are_having_trouble_locating_the_email_please_check_the_junk_folder
            )}"

            activity.alertCompat(msg, onInit = ForgotPasswordSuccessAlert).showAlertWithButtonDescriptions()
        } else if (response.result != null) {
            activity.alertCompat(R.string.have_your_entered_your_email_correctly_q, R.string.hmm, ForgotPasswordErrorAlert).showAlertWithButtonDescriptions()
        } else if (GoogleAuthentication.emailSignInFailed == false) {
            // The range includes 500, so a status of 404 shows the dialog tagged
            // "email_sign_in_404" while 503 falls to showRequestError. Because emailSignInFailed
            // is set here, every later missing result goes to the final branch and skips this
            // dialog.
            if (response.status in 400..500) {
                GoogleAuthentication.emailSignInFailed = true
                GoogleAuthentication.contactSuggested = true

                with(activity) {
                    showSuggestContactDialog(
                            "email_sign_in_${response.status}",
                            getStringWithArgs(R.string.could_not_connect_to_s_servers, AppConfig.appName)
                    )
                }
            } else {
                activity.showRequestError()
            }
        } else {
            activity.showRequestError()
        }
    }
}
