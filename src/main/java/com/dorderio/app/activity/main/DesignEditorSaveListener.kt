/*
 * Handles the result of an editor save request and picks the next step from the response, the
 * error text and the current network description. It first clears the owner activity's saving,
 * closing and deferred-event state, resets FirestarterK and stores the history version. A response
 * with an origin and elements is treated as a shopping-cart case: pending background removals are
 * re-keyed, then either the media license payment opens or a save command is sent. A
 * missing-username error triggers a silent sign-in when none was retried yet, a bad or unchanged
 * network shows a blocking save-failed alert, and otherwise the page is saved again.
 */
package com.dorderio.app.activity.main

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.silentSignInAsync
import com.dorderio.app.utilities.checkConnectivity
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.test.editor
import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import app.display.getInt
import app.display.getString
import org.json.JSONArray
import org.json.JSONObject
import app.ui.DesignEditorDismissListener
import app.core.activeNetworkInfo2
import app.core.describeNetwork
import app.core.isUnmeteredConnection
import app.core.logDebug
import app.core.logError
import app.core.logInfo
import app.core.logWarning
import app.core.networkCapabilities2

class DesignEditorSaveListener(private val owner: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(saveResponse: JSONObject?, saveResponses: JSONArray?, errorDescription: String?) {
            val saving = owner.closeAfterSave.not() // True for an autosave, false when the editor closes after saving
            // Flags are cleared before any branch runs, so every outcome, including the paths that
            // sign in again or call savePage, starts from a non-saving state.
            owner.isSaving = false
            owner.closing = false
            owner.closeAfterSave = false
            owner.deferredEvent = null
            FirestarterK.reset()

            owner.storeCurrentHistoryVersionIfChanged()

            // The error text is the object's "error" field, else the whole array as text, else the
            // description passed in; it can stay null.
            val error = saveResponse?.optStringOrNull("error") ?: saveResponses?.toString() ?: errorDescription
            val connectionType = describeNetwork(owner)
            // Online and slow states are substring checks on the describeNetwork text; a text
            // holding both "(online)" and "(SLOW!)" gives connectionLevel true and connectionSpeed
            // true.
            val connectionLevel = connectionType.contains("(online)")
            val connectionSpeed = connectionType.contains("(SLOW!)")

            logInfo("NETWORK STATUS: $connectionType")

            // A response with both an "origin" string and an "elements" key is taken as a
            // cart-blocked save, whatever its error field says.
            if (saveResponse != null && saveResponse.optStringOrNull("origin") != null && saveResponse.has("elements")) {
                if (owner.backgroundRemovals.isEmpty()) {
                    logError(Exception("INVALID SAVING ERROR $saveResponse"))
                    // With no background removals recorded, the response is logged as an error and
                    // the cart is cleared, with SaveAfterCartCleared carrying the autosave flag as
                    // the follow-up.
                    owner.clearShoppingCart(SaveAfterCartCleared(owner, saving))
                } else {
                    // Re-key background removals whose license ID no longer matches their key
                    val ids = saveResponse.getJSONArray("elements").mapJsonArrayTo(mutableSetOf(), PendingLicenseIdMapper)

                    owner.apply {
                        for ((def, id) in ids) {
                            // An entry already stored under def whose licenseId equals def is left
                            // as it is.
                            if (backgroundRemovals[def]?.licenseId == def) continue
                            else backgroundRemovals.entries.singleOrNull { id == it.value.licenseId }?.run {
                                // singleOrNull moves only a lone entry whose licenseId equals id;
                                // zero or several matches give null and change nothing. It
                                // finishes scanning before the map is changed.
                                val key = key
                                val value = value
                                // The entry moves from its old key to def; for pair (def "b", id)
                                // and an entry under "a" with licenseId id, the value ends up
                                // under "b".
                                if (key != def) {
                                    backgroundRemovals.remove(key)
                                    backgroundRemovals[def] = value
                                }
                            }
                        }
                    }

                    // actionOnSave's name is mapped to an ExportFlow; a name with no matching
                    // constant is logged at debug level and gives null, as does a null
                    // actionOnSave.
                    val flow = (owner.actionOnSave)?.runCatching { ExportFlow.valueOf(name) }?.onFailure { logDebug(it) }?.getOrNull()

                    owner.handleBackIfIdle(true)

                    // While the activity is running, an autosave only logs a warning and an
                    // explicit save opens the license payment for the parsed flow; otherwise a
                    // save command with cart error strings is sent.
                    if (owner.isRunning) {
                        if (saving) {
                            logWarning("Editor autosave blocked by shopping cart widget")
                        } else owner.showMediaLicensePayment(flow)
                    } else owner.sendSaveCommand(
                        errorTitle = getString(R.string.shopping_cart),
                        errorDescription = getString(R.string.unable_to_autosave_your_project_with_items_in_your_shopping_cart)
                    )
                }
            } else if (owner.hasRetriedSignIn.not() && error?.contains("Username could not be found") == true) owner.silentSignInAsync("EDITOR page: save",
                SilentSignInHandler(owner, SaveRetryAfterSignIn(owner, saving))
            ) else if (!connectionLevel || connectionSpeed || connectionType == owner.pendingSelectJs) {
                // The was* values combine the current description with owner.pendingSelectJs:
                // online needs both texts to contain "(online)", slow needs either to contain
                // "(SLOW!)".
                val wasOnline = (connectionLevel && owner.pendingSelectJs.contains("(online)"))
                val wasSlow = (connectionSpeed || owner.pendingSelectJs.contains("(SLOW!)"))
                // Stored locally only while history is loading and the preference for the current
                // page holds a version of at least currentVersion; currentPage minus one indexes
                // pages, so currentPage 3 reads index 2, and a missing page gives false.
                val wasStoredLocally = owner.isHistoryLoading && (owner.project?.pages?.getOrNull(owner.currentPage - 1)?.let { page ->
                    prefs.getInt("prefsKeyLatestVersionStoredForId_${page.id}") >= owner.currentVersion
                } == true)

                owner.checkConnectivity(false)

                owner.handleBackIfIdle(true)

                // The heading reports trouble saving only when online and not slow; every other
                // case reports a lost connection.
                val heading = getString(if (wasOnline && !wasSlow)
                    R.string.we_are_having_trouble_saving_your_project
                else
                    R.string.you_have_lost_your_internet_connection
                )
                // The locally-stored message replaces everything else; otherwise advice sits
                // between the do-not-close line and the tap-save line.
                val description =
                    if (wasStoredLocally) getString(R.string.but_your_design_was_successfully_stored_locally_on_your_device_etc)
                    else buildString {
                        append(getString(R.string.do_not_close_the_app_etc))
                        append('\n')

                        // Advice is picked in order: none when offline, slow-network plus wifi
                        // advice when slow, wifi advice on a metered connection, VPN or proxy
                        // advice when a connected network is a proxy or VPN (legacy type below API
                        // 23) or is validated without NOT_VPN (API 23 and up), else the check-wifi
                        // advice.
                        append(if (!wasOnline) ""
                        else if (wasSlow) "${getString(R.string.we_strongly_advice_against_using_edge_or_gprs)} ${getString(R.string.please_connect_to_a_wifi_network_etc)}"
                        else if (!owner.isUnmeteredConnection) getString(R.string.please_connect_to_a_wifi_network_etc) else if (owner.activeNetworkInfo2?.isConnected == true && if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) owner.activeNetworkInfo2?.run { isAvailable && (type == ConnectivityManager.TYPE_PROXY || type == ConnectivityManager.TYPE_VPN) } == true else owner.networkCapabilities2?.run { hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && !hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) } == true)
                            getString(R.string.please_try_turning_off_any_vpns_or_proxies)
                        else
                            getString(R.string.please_confirm_your_wifi_is_working_etc))

                        append('\n')
                        append(getString(R.string.finally_return_here_and_tap_save_to_prevent_losing_all_your_work))
                    }

                // The alert offers save, exit and help buttons, handled by SaveFailedAlertBuilder,
                // which gets the error text or an empty string when there is none.
                owner.createAlertCompatWithMessage(description, heading, SaveFailedAlertBuilder(wasStoredLocally, wasOnline, wasSlow, connectionType, owner, error ?: "")).showAlertWithButtonDescriptions(
                    editor.button.save.key, editor.button.exit.key, editor.button.help.key
                )?.apply {
                    // The dialog is kept on the owner and cannot be closed by back press or an
                    // outside touch; its dismissal goes to DesignEditorDismissListener with 0.
                    owner.activeDialog = this
                    setCanceledOnTouchOutside(false)
                    setCancelable(false)
                    setOnDismissListener(DesignEditorDismissListener(owner, 0))
                }

                // A save command with the heading, description and local-storage flag is sent only
                // when the activity is not running.
                if (!owner.isRunning) owner.sendSaveCommand(
                    wasSavedLocally = wasStoredLocally,
                    errorTitle = heading,
                    errorDescription = description
                )
            } else owner.savePage(saving) // Back on a good connection that differs from the last one, so retry the save
        }
}
