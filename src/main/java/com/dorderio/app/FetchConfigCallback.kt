/*
 * Handles the result of fetching configuration during sign in. It logs out as a cancelled login if
 * isSignInFlowStarted() returns true. Otherwise a non-null result moves on to
 * SignIn.checkBlacklistedProvider, which is given the invalid-email and proceed callbacks. A
 * failure logs out when offline, or else shows the default "support_list" error with
 * FetchConfigFailedCallback.
 */
package com.dorderio.app

import android.view.View
import app.display.getDefaultPreferences
import app.display.getPreferencesString
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.app.utilities.logOut2
import app.network.NetworkResult

internal class FetchConfigCallback(
    private val signIn: SignIn,
    private val asGuest: Boolean,
    private val email: String,
    private val onInvalidEmail: (String) -> Unit,
    private val proceed: () -> Unit
) : (NetworkResult<*>) -> Unit {
    override fun invoke(v: NetworkResult<*>) {
        // Captured before the progress indicator is hidden, and tested ahead of the result, so
        // cancellation wins over a successful fetch.
        val cancelled = signIn.isSignInFlowStarted()

        signIn.getActivity().setProgressVisibility(View.GONE)

        when {
            cancelled -> logOut2(
                activity = signIn.getActivity(),
                flow = LogOutFlow.LOGIN_CANCEL
            )
            // Only a non-null result counts as success here, and the status is not checked.
            v.result != null -> signIn.checkBlacklistedProvider(
                asGuest = asGuest,
                email = email,
                onInvalidEmail = onInvalidEmail,
                proceed = proceed
            )
            isOfflineWithToast(signIn.getActivity()) -> {
                signIn.setFlowState("support_list", false)
                logOut2(signIn.getActivity())
            }
            else -> signIn.showSignInErrorDefaults(
                "support_list",
                v.status.toString(),
                getDefaultPreferences().getPreferencesString("user_email"),
                socialToken = signIn.getSavedSocialToken(),
                errorCallback = FetchConfigFailedCallback(signIn)
            )
        }
    }
}
