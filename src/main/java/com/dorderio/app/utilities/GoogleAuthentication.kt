package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.view.View
import com.dorderio.core.activity.ToolbarActivity
import app.display.ResourceHelper
import com.dorderio.core.util.toast
import com.dorderio.invitations.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes

/**
 * Google sign-in of the landing and sign-in screens. The account chooser answers with request code
 * 801; a Play services problem is resolved under 802, after which sign-in starts again.
 */
class GoogleAuthentication {

    /** Opens Google's account chooser, or asks to fix Play services first. */
    fun signIn(activity: Activity) {
        val availability = GoogleApiAvailability.getInstance()
        val status = availability.isGooglePlayServicesAvailable(activity)
        if (status != ConnectionResult.SUCCESS && availability.isUserResolvableError(status))
            availability.getErrorDialog(activity, status, 802)?.show()
        else
            activity.startActivityForResult(getSignInClient(activity).signInIntent, 801)
    }

    /** Signs out of the last Google account first, so the user picks the account again. */
    fun signInWithGoogle(activity: Activity) {
        getSignInClient(activity).signOut().addOnCompleteListener(activity) { signIn(activity) }
    }

    fun onSignInError(activity: Activity, e: Throwable?, statusCode: Int?) {
        (activity as? ToolbarActivity)?.setProgressVisibility(View.GONE)
        if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
            return
        if (isExpectedStatusCode(statusCode, e))
            app.core.logWarning("Google sign in failed: ${describeStatusCode(statusCode, e)}")
        else
            Utils.logException(5, Exception("Google sign in failed: ${describeStatusCode(statusCode, e)}", e))
        activity.toast(ResourceHelper.string(R.string.please_make_sure_you_are_connected_to_the_internet_and_you_have_an_active_google_account))
    }

    companion object {
        /** Whether an email sign-in may retry with the Google account, once per start. */
        var enableLazySignIn: Boolean? = false

        var invokedFromCallback: Boolean? = false

        var emailSignInFailed: Boolean? = false

        var contactSuggested: Boolean? = false

        var serverErrorSeen: Boolean? = false

        fun getSignInClient(context: Context): GoogleSignInClient = GoogleSignIn.getClient(
            context,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.oauth_client_id))
                .requestEmail()
                .requestProfile()
                .build()
        )

        /** Failures that come from the network or the user, not from the app. */
        fun isExpectedStatusCode(statusCode: Int?, e: Throwable?): Boolean = statusCode in setOf(
            CommonStatusCodes.NETWORK_ERROR,
            CommonStatusCodes.SIGN_IN_REQUIRED,
            CommonStatusCodes.TIMEOUT,
            CommonStatusCodes.INTERRUPTED,
            GoogleSignInStatusCodes.SIGN_IN_CANCELLED,
            GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS
        ) || e is java.io.IOException

        fun describeStatusCode(statusCode: Int?, e: Throwable?): String = when (statusCode) {
            null -> e?.message ?: "unknown"
            else -> GoogleSignInStatusCodes.getStatusCodeString(statusCode)
        }
    }
}
