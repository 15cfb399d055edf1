/*
 * Handles the response to a company switch request. A non-null map counts as success: the company
 * is made active, its theme and toolbar colour are applied, and MainActivity is restarted as a
 * fresh task. A null map is a failure. With an onFailure callback and an id other than 1,
 * companies are fetched again before deciding. Otherwise an error or a contact-suggestion dialog
 * is shown directly.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.network.isNetworkErrorCode
import com.dorderio.core.base.Config
import app.core.toolbarActivity
import com.dorderio.invitations.R
import app.display.activity
import app.display.getDefaultPreferences
import app.display.putStringRes
import org.jetbrains.anko.intentFor
import app.model.Company
import app.network.NetworkResult

class ChangeCompanyCallback(
    val id: Int,
    val company: Company,
    val context: Context,
    val params: Array<Pair<String, Any?>>,
    val onFailure: ((Boolean) -> Unit)?
) : (NetworkResult<*>, Map<*, *>?) -> Unit {

    override fun invoke(result: NetworkResult<*>, map: Map<*, *>?) {
        // Success is judged by the parsed map, not by result.success.
        if (map != null) {
            setActiveCompany(id, false)

            // Night mode is stored and applied only when the company's theme differs from the
            // current one, which avoids a needless recreate.
            company.defaultTheme?.let { newTheme ->
                if (AppCompatDelegate.getDefaultNightMode() != newTheme) {
                    getDefaultPreferences().putStringRes(R.string.prefsKeyTheme, newTheme.toString())
                    AppCompatDelegate.setDefaultNightMode(newTheme)
                }
            }

            Config.toolbarColor = company.highlightColor

            // Finishing the current activity and adding CLEAR_TASK with NEW_TASK leaves
            // MainActivity alone on a new back stack, built with the caller's params as extras.
            context.activity?.finish()
            context.startActivity(context.intentFor<MainActivity>(*params).apply {
                flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
        } else {
            if (onFailure != null && id != 1) {
                // After the refresh, a failed fetch or a company still present in Cache.companies
                // is treated as a real error and reported with onFailure(true). Otherwise
                // onFailure(false) is called with no message.
                fetchCompanies(context) { success, code, _ ->
                    if (!success || Cache.companies?.any { it.id == id } == true) {
                        context.toolbarActivity?.dismissProgress()

                        // Network failures get the generic request error. Other codes open a
                        // contact dialog keyed by the code, for example "company_sign_in_403", and
                        // fall back to the generic error when the safe call yields null.
                        if (isNetworkErrorCode(code))
                            context.showRequestError()
                        else
                            context.toolbarActivity?.showSuggestContactDialog("company_sign_in_$code") ?: context.showRequestError()

                        onFailure?.invoke(true)
                    } else
                        onFailure?.invoke(false)
                }
            } else {
                context.toolbarActivity?.dismissProgress()

                // A successful HTTP result without a map still shows the generic error. Otherwise
                // the dialog key carries result.status.
                if (result.success)
                    context.showRequestError()
                else
                    context.toolbarActivity?.showSuggestContactDialog("company_sign_in_${result.status}") ?: context.showRequestError()
            }
        }
    }
}
