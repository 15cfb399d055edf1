/*
 * Handles the result of fetching the user's companies after authentication. If
 * isSignInFlowStarted() returns true it logs out as a cancelled login, whatever the result. On
 * success it either proceeds directly or lets the user pick a company in a single-choice dialog,
 * and closing that dialog without confirming logs out. On failure it logs out when offline or
 * otherwise shows the default sign-in error with a retry callback.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.display.getDefaultPreferences
import app.display.getPreferencesString
import app.display.getString
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.defaultCompany
import com.dorderio.app.utilities.hasCompanies
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.app.utilities.logOut2
import com.dorderio.app.utilities.test.companyPicker
import com.dorderio.app.utilities.test.popup
import com.dorderio.core.util.showAlertDialogSafely
import com.dorderio.invitations.R
import app.model.Company

internal class FetchCompaniesCallback(
    private val signIn: SignIn,
    private val newUser: Boolean
) : (Boolean, Int, List<Company>?) -> Unit {
    override fun invoke(success: Boolean, status: Int, companies: List<Company>?) {
        // Read before hiding the progress indicator, and checked first in the when, so a cancelled
        // flow never proceeds even when the fetch succeeded.
        val cancelled = signIn.isSignInFlowStarted()

        signIn.getActivity().setProgressVisibility(View.GONE)

        when {
            cancelled -> logOut2(
                activity = signIn.getActivity(),
                flow = LogOutFlow.LOGIN_CANCEL
            )

            // When hasCompanies() is false, sign in proceeds with company id 1 and no list is
            // used.
            success -> if (hasCompanies()) {
                // The fetched companies plus defaultCompany if it isn't null. For example,
                // companies=null with a default company D gives [D], and D's id is used without a
                // dialog.
                val list = (companies ?: emptyList()) + listOfNotNull(defaultCompany)
                val onlyCompanyId = list.singleOrNull()?.id

                // singleOrNull is null for two or more entries, e.g. [A, B], which opens the
                // picker.
                if (onlyCompanyId != null) {
                    signIn.proceedAfterAuth(onlyCompanyId)
                } else {
                    val dialog = AlertDialog.Builder(signIn.getActivity()).apply {
                        setTitle(getString(R.string.log_in_as_user_of))
                        // Starts on the first entry to match the preselected index 0, so OK
                        // without a tap picks list[0].
                        var pickedCompany = list.first()
                        var wasCancelledInternally = false

                        setSingleChoiceItems(
                            list.map { it.name }.toTypedArray(),
                            0
                        ) { _, which -> pickedCompany = list[which] }

                        // The dismiss listener also fires after OK closes the dialog. Setting the
                        // flag first stops that dismissal from logging the user out.
                        setPositiveButton(android.R.string.ok) { _, _ ->
                            wasCancelledInternally = true
                            signIn.proceedAfterAuth(pickedCompany.id)
                        }

                        // Dismissing without confirming a company cancels the sign in
                        setOnDismissListener {
                            if (!wasCancelledInternally) {
                                logOut2(
                                    activity = signIn.getActivity(),
                                    flow = LogOutFlow.LOGIN_CANCEL
                                )
                            }
                        }

                    }.showAlertDialogSafely()

                    // The dialog can be null here, so null is stored when it wasn't shown.
                    popup.button.ok.set(dialog?.getButton(DialogInterface.BUTTON_POSITIVE))
                    companyPicker.companyList.set(dialog?.findViewById<View>(com.facebook.R.id.select_dialog_listview))
                }
            } else {
                signIn.proceedAfterAuth(1)
            }
            // isOfflineWithToast is evaluated only on failure. Being offline records the "company"
            // flow state and logs out without the error dialog.
            isOfflineWithToast(signIn.getActivity()) -> {
                signIn.setFlowState("company", newUser)
                logOut2(signIn.getActivity())
            }
            else -> signIn.showSignInErrorDefaults(
                "company",
                status.toString(),
                getDefaultPreferences().getPreferencesString("user_email"),
                newUser,
                signIn.getSavedSocialToken(),
                errorCallback = CompaniesFetchFailedCallback(signIn)
            )
        }
    }
}
