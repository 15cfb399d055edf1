/*
 * Processes the response to a user-details, membership or member-permissions request. A JSON
 * result is first cached under its full API URL, then its fields go to the given preferences and
 * to Cache before the callback hears of it. fetchMembership stores the member id and paper unit,
 * and pushes a fallback unit to the server when none is set. fetchingMemberPermissions reads the
 * nested user object; otherwise subscription expiry, flavours and validation state are stored.
 * Writes to default preferences, OneSignal tags and the callback happen only when userPrefs is
 * currentUserPrefs, and other results are logged and passed to onFailure or the callback.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import app.callbacks2.OneSignalTagUpdater
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.optNonEmptyString
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toUpperCaseUs
import com.onesignal.OneSignal
import com.dorderio.app.model.Incentives
import app.core.AppLogger
import app.network.NetworkResult
import org.json.JSONObject
import app.dialogs.Hosts as ServerUrls
import app.core.Prefs

class FetchUserDetailsResponse(
        private val endpoint: String,
        private val fetchMembership: Boolean,
        private val requestUserId: String,
        private val appContext: Context?,
        private val userPrefs: SharedPreferences,
        private val companyId: Int,
        private val fetchingMemberPermissions: Boolean,
        private val clearCache: Boolean,
        private val wasValidated: Boolean,
        private val wasLocked: Boolean,
        private val isUnlocked: () -> Boolean,
        private val context: Context,
        private val callback: ((NetworkResult<Any>, Map<String, Collection<String>>?) -> Unit)?,
        private val fromSilentSignIn: Boolean,
        private val onFailure: ((NetworkResult<Any>) -> Unit)?
    ) : (NetworkResult<Any>) -> Unit {

    override fun invoke(response: NetworkResult<Any>) {
        val notification = response.result
        if (notification is JSONObject) {
            val json = notification as JSONObject
            // The raw JSON is cached under base URL plus endpoint before any parsing, so an
            // exception further down still leaves the cached copy in place.
            putCachedResult("${ServerUrls.apiBaseUrl}$endpoint", json)

            // Login handling runs only for a plain user-details fetch whose requested user is the
            // current userId.
            if (!fetchMembership && requestUserId == userId)
                appContext?.handleLogin(json)

            var unit: UnitFilter? = null
            if (fetchMembership) {
                // optInt yields 0 when "id" is absent, and a 0 id also skips the server update
                // below.
                val memberId = json.optInt("id")
                Prefs.putInt(userPrefs, "member_id", memberId)
                val measureUnit = json.optNonEmptyString("paper_measure_unit")
                if (!measureUnit.isNullOrEmpty()) {
                    try {
                        // The raw value is saved before parsing, so even a value that names no
                        // UnitFilter stays in prefs. For example, "mm" is upper-cased to "MM" for
                        // valueOf, which throws if no constant has that name, and the code then
                        // falls back to the first declared constant.
                        Prefs.putString(userPrefs, "paper_measure_unit", measureUnit)
                        unit = UnitFilter.valueOf(measureUnit.toUpperCaseUs())
                    } catch (ex: Throwable) {
                        AppLogger.logError(ex)
                        unit = UnitFilter.values().first()
                    }
                } else {
                    AppLogger.logError(Exception("User membership missing paper_measure_unit"))
                    unit = UnitFilter.values().first()

                    // With a known member id, the fallback unit is written into the same JSON and
                    // the whole object is sent back with PUT. For companyId 7 and member 42 the
                    // path is brand/companies/7/memberships/42.
                    if (memberId != 0) {
                        json.put("paper_measure_unit", unit.toLowerCaseName())
                        FirestarterK(
                            null,
                            "brand/companies/%1\$s/memberships/%2\$s".format(companyId, memberId),
                            jsonToRequestBody(json),
                            ServerUrls.apiBaseUrl,
                            method = MethodType.PUT,
                            callback = MembershipUpdateCallback(userPrefs, unit)
                        )
                    }
                }

                // Set on every membership fetch, whether the unit was parsed or fell back.
                Cache.unitFilter = unit
            }

            // A membership fetch that is not a permissions fetch ends here: permissions are
            // cached, and the callback gets the already cached user details, or an empty map if
            // there are none.
            if (fetchMembership && !fetchingMemberPermissions) {
                if (fetchMembership) {
                    val permissions = json.optJSONObject("permissions") ?: JSONObject()
                    Cache.setMemberPermissions(permissions)
                }

                if (userPrefs == currentUserPrefs)
                    callback?.invoke(response, Cache.userDetails ?: emptyMap())
            } else {
                if (clearCache)
                    // Clearing happens before the new permissions and details are cached on this
                    // path, so it does not wipe them.
                    Cache.clear(false)

                // content is the object expected to hold "details" and "nickname": the nested
                // "user" object for a permissions fetch, otherwise the whole response.
                val content = if (fetchingMemberPermissions) {
                    if (userPrefs == currentUserPrefs) {
                        val permissions = json.optJSONObject("permissions") ?: JSONObject()
                        Cache.setMemberPermissions(permissions)

                        // The email token comes from contact_settings.token and is stored as empty
                        // when that object is absent.
                        Prefs.putString(
                            Prefs.getDefaultPreferences(),
                            "email_token",
                            (json.optJSONObject("contact_settings")?.optString("token") ?: "")
                        )
                    }

                    // getJSONObject requires a "user" object; without it a JSONException leaves
                    // invoke.
                    json.getJSONObject("user")
                } else {
                    // Expiry is stored as epoch milliseconds. It is 0L when plans_expiration is
                    // missing, when no candidate key is non-empty, or when the date fails to
                    // parse; the raw object is saved separately only when present.
                    Prefs.putLong(
                        userPrefs, "prefsKeySubscriptionExpiration",
                        json.optJSONObject("plans_expiration")?.also {
                            Prefs.putString(userPrefs, "prefsKeySubscriptionsExpirationJson", it.toString())
                        }?.let { expiration ->
                            val expirationDate =
                                expiration.optNonEmptyString("pro") ?:
                                if (isMainFlavor) {
                                    // The "pro" date wins. Otherwise the main flavor tries
                                    // "premium" and then, only in a micro app, the key named by
                                    // flavorName, while other flavors use the key named by
                                    // appName.
                                    expiration.optNonEmptyString("premium") ?:
                                    if (isMicroApp())
                                        expiration.optNonEmptyString(flavorName)
                                    else
                                        null
                                } else
                                    expiration.optNonEmptyString(appName)

                            expirationDate?.let {
                                try {
                                    // Parse failures are logged and count as no expiry.
                                    DateSerialization.dateFormat.parse(it)?.time
                                } catch (ex: Throwable) {
                                    AppLogger.logError(ex)
                                    null
                                }
                            }
                        } ?: 0L
                    )

                    // Flavours are kept as a JSON array string, "[]" when absent.
                    Prefs.putString(
                        userPrefs, "prefsKeyFlavors", (json.optJSONArray("flavours")?.toString() ?: "[]")
                    )

                    if (userPrefs == currentUserPrefs)
                        Prefs.putString(
                            Prefs.getDefaultPreferences(),
                            "email_token",
                            json.optString("email_token")
                        )

                    json
                }

                // The nickname is trimmed before being stored as the username, and only for the
                // current user.
                if (content.has("nickname") && userPrefs == currentUserPrefs)
                    Prefs.putString(Prefs.getDefaultPreferences(), "username", content.getString("nickname").trim())

                // The "details" array is required on both paths and is cached against userPrefs,
                // whichever user they belong to.
                val details = content.getJSONArray("details")
                Cache.setUserDetails(details, userPrefs)

                if (userPrefs == currentUserPrefs) {
                    if (!fetchingMemberPermissions) {
                        // Tag refresh, validation, roles, the incentive and the unlock check run
                        // only for a user-details fetch, never for a permissions fetch.
                        OneSignal.getTags(OneSignalTagUpdater.INSTANCE)

                        // validated is read from the top-level response, which on this path is
                        // content itself.
                        val validated = json.getBoolean("validated")
                        Prefs.putBoolean(Prefs.getDefaultPreferences(), "validated", validated)
                        updateUserRoles(json)
                        // The incentive is granted only on the change from unvalidated to
                        // validated, so refetching an already validated user grants nothing.
                        if (!wasValidated && validated)
                            Incentives.grant(Incentive.VALIDATE)

                        // isUnlocked is called only here, after the new expiry and flavours were
                        // stored, and the unlock handler runs only if the user was locked before
                        // the request.
                        if (wasLocked && isUnlocked())
                            onProUnlocked(context)
                    }

                    // The callback receives the details array converted by toMultiMap over its
                    // "type" and "content" fields.
                    callback?.invoke(response, details.toMultiMap("type", "content"))
                }
            }
        } else {
            // A non-null, non-JSON result is logged as a warning, while a null result is logged
            // only for a failed fetch that followed a silent sign-in.
            if (notification != null) {
                AppLogger.logWarning(Exception(
                        "Weird result for $endpoint ${response.status}: ${response.result}"
                ))
            } else if (fromSilentSignIn && !response.success) {
                AppLogger.logError(Exception("Silent sign in worked but ${
                    if (fetchingMemberPermissions) "member permission" else "user details"
                } fetch failed with status: ${response.status}"))
            }

            // onFailure returns Unit, so the null check holds only when no onFailure was given.
            // Only then, and only for the current user, does the callback get a null details map.
            if (onFailure?.invoke(response) == null && userPrefs == currentUserPrefs)
                callback?.invoke(response, null)
        }
    }
}
