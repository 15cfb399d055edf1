/*
 * Collects diagnostic data about the device, account and orders, and sends user feedback to
 * support through several fallbacks. showFeedbackFormAppendingData first runs checkIfNeedsUpdate
 * with a callback, then builds and opens a Maoni feedback form. submitFeedback creates a ticket
 * and hands its id to submitNote. If there is no ticket or the note fails, fallbackSubmit posts to
 * the bug tracker, and if that also fails it offers an e-mail. Default preferences hold shared
 * state: throttling timestamps, ping URLs, timeout times and per-order cancellation times, which
 * several functions here both write and read.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import app.display.formatString
import app.display.getBoolean
import app.display.getDefaultPreferences
import app.display.getLong
import app.display.getResourceId
import app.display.getString
import app.display.getStringSet
import app.display.packageId
import app.display.putBoolean
import app.display.putLong
import app.display.string
import com.dorderio.app.ForceUpdateActivity
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.createAlertCompat
import com.dorderio.core.util.createAlertCompatSelector
import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.core.util.iToast
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.optNonEmptyString
import com.dorderio.core.util.parseStringList
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toLowerCaseUs
import app.core.toolbarActivity
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.util.BillingUtils
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import org.rm3l.maoni.ui.MaoniActivity
import app.dialogs.Hosts as ServerUrls
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.core.describeNetwork
import app.core.fromHtmlCompat
import app.core.logError
import app.core.logInfo
import app.core.logVerbose
import app.core.logWarning
import app.core.logWithPriority
import app.core.stripHttpScheme
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.guide.HelpCenterActivity
import zendesk.support.guide.ViewArticleActivity
import java.io.File
import java.util.Date
import java.util.Locale

/**
 * Keys left out of the e-mail body that fallbackSubmit builds when the network submission fails.
 * The check uses `in`, so a key is excluded only on an exact, case-sensitive match.
 */
val excludedKeys = listOf("comment", "subscribed", "roles", "plans_expiration", "push", "editorLog", "rollingLogRecent", "rollingLogOlder", "token", "error", "http_result", "stripe_error", "data", "request_params", "response", "purchase_json", "roles_http_result")

/**
 * Callers in this file treat a null result from showAlertWithButtonDescriptions as "no dialog
 * appeared".
 */
fun Activity.showEmailNotificationsDialog(): AlertDialog? = createAlertCompat(
        R.string.please_enable_email_notifications_to_be_notified_when_new_features_become_available,
        R.string.thank_you_for_giving_us_feedback
) {
    // An empty handler, so the button only closes the dialog.
    positiveButton(android.R.string.ok) { }
}.showAlertWithButtonDescriptions()

/**
 * Writes into the given object and returns that same object, because each org.json put returns its
 * receiver. The roles are joined with " ; ", so the set {admin, editor} becomes "admin ; editor",
 * in the set's iteration order.
 */
fun addAppInfo(json: JSONObject) = json.put("roles", getDefaultPreferences().getStringSet("prefsKeyRoles").joinToString(" ; "))
        .put("company_flow", isCompanyFlow())
        .put("active_company_domain", activeCompany?.domain)
        .put("active_company_id", activeCompanyKey)
        .put("active_company_id_int", activeCompanyId)
        .apply {
            // Only the first format is recorded, and the key is left out when the list is null or
            // empty.
            AppConfig.appFormats()?.firstOrNull()?.let { put("main_app_format", it) }
        }
        .also { json ->
            userPrefs.getString("prefsKeySubscriptionsExpirationJson")
                    .nullIfEmpty()?.let {
                        // Malformed stored JSON is logged and turns into null. That skips the put
                        // below and falls through to the elvis branch, which uses the single
                        // expiry timestamp instead.
                        try {
                            JSONObject(it)
                        } catch (t: Throwable) {
                            logError(t)
                            null
                        }
                    }?.let {
                        json.put("plans_expiration", it)
                    } ?: userPrefs.getLong("prefsKeySubscriptionExpiration").takeIf { it > 0L }?.let {
                        // The literal " UTC" is appended to whatever DateSerialization.dateFormat
                        // produces.
                        json.put("plans_expiration", "${DateSerialization.dateFormat.format(Date(it))} UTC")
                    }
        }
        .also { json ->
            userPrefs.getStringSet("prefsKeyOneOffOrderIds").toMutableList().takeIf { it.isNotEmpty() }?.let { oneOffOrderIds ->
                json.put("one_off_google_orders", oneOffOrderIds.joinToString(" ; "))
            }
        }
        .also { json ->
            getOrderIds().toMutableList().let { orderIds ->
                if (orderIds.isNotEmpty()) {
                    // Cancellation times are read from default preferences, not userPrefs, which
                    // is the same store initCancelledOrderTimes writes to.
                    val prefs = getDefaultPreferences()
                    // A list iterator lets set() replace entries while walking. It works on the
                    // toMutableList copy, so the collection returned by getOrderIds is left
                    // unchanged.
                    val iterator = orderIds.listIterator()

                    // Append the time of the last cancellation to each order that has one
                    while (iterator.hasNext()) {
                        // Example: order "abc" with a stored time becomes "abc (<formatted time>
                        // UTC)", and orders without a key keep their bare id.
                        val orderId = iterator.next()
                        if (prefs.contains("prefsKeyOrderLastCancelledFor_$orderId")) {
                            try {
                                iterator.set("$orderId (${DateSerialization.dateFormat.format(Date(prefs.getLong("prefsKeyOrderLastCancelledFor_$orderId")))} UTC)")
                            } catch (t: Throwable) {
                                // If reading or formatting fails, only this entry stays as it was
                                // and the loop goes on to the next order.
                                logWithPriority(6, t)
                            }
                        }
                    }

                    // Written only when at least one order id exists, so the key is absent rather
                    // than empty.
                    json.put("google_orders", orderIds.joinToString(" ; "))
                }
            }
        }
        .also { json ->
            userPrefs.getStringSet("prefsKeyAccountHoldOrderIds").takeIf { it.isNotEmpty() }?.let { ids ->
                json.put("orders_on_hold", ids.joinToString(" ; "))
            }
        }
        .also { json ->
            val playerId = getOneSignalPlayerId()
            // The push object is added only if at least one of the two ids exists, and each of its
            // keys appears only when its own value is non-null.
            val deviceToken = getFirebaseToken()
            if (playerId != null || deviceToken != null) {
                json.put("push", JSONObject().apply {
                    playerId?.let { put("onesignal", it) }
                    deviceToken?.let { put("firebase", it) }
                })
            }
        }

/**
 * Fetches the update config and can block, force or recommend an update. Without a callback it
 * runs at most about once an hour. A non-null callback bypasses that throttle and suppresses the
 * recommend and inform alerts: in those branches the callback gets true, while every exclusion and
 * up-to-date branch gives false. The force branches start ForceUpdateActivity and do not invoke
 * the callback.
 */
fun Activity.checkIfNeedsUpdate(callback: ((Boolean) -> Unit)?) {
    val lastChecked = getDefaultPreferences().getLong("keyLastCheckedForUpdate")
    // Integer division truncates, so 59 minutes gives 0 hours and the check is skipped, while 61
    // minutes gives 1. A stored value of 0 yields a huge difference, so the check runs.
    val diffInHours = (System.currentTimeMillis() - lastChecked) / 1000 / 60 / 60

    if (callback != null || diffInHours >= 1L) {
        getDefaultPreferences().putLong("keyLastCheckedForUpdate", System.currentTimeMillis())
        FirestarterK<JSONObject>(this, "config/updates_android.json",
                baseUrl = "https://static.app.example/assets/"
        ) { result ->
            val jo = result.result

            if (jo != null) {
                val jsGlobal = jo.optJSONObject("global")
                // A missing global block or min_sdk gives 0, which no SDK level is below, so this
                // test then never excludes.
                val minSdk = jsGlobal?.optInt("min_sdk") ?: 0
                // Entries are compared with Build.DEVICE by exact string equality.
                val excludedDevices = jo.optJSONObject("global")?.optJSONArray("excluded_devices")?.toString()?.let {
                    parseStringList(it, object : TypeToken<List<String>>() {})
                }
                // An invalid pattern is logged and disables the regex exclusion instead of
                // throwing. Regex.matches needs the whole device name to match.
                val excludedRegex = try {
                    jo.optJSONObject("global")?.optNonEmptyString("excluded_device_regex")?.let { Regex(it) }
                } catch (t: Throwable) {
                    logError(t)
                    null
                }
                // The "dorderioInvt" block is used first; the block keyed by appName is only read
                // when that one is absent.
                val js = jo.optJSONObject("dorderioInvt") ?: jo.optJSONObject(appName)

                // The global exclusions are checked before the per-app ones, and each one that
                // applies reports false through the callback.
                if (Build.VERSION.SDK_INT < minSdk) {
                    logWarning("App update check excluded global SDK version: ${Build.VERSION.SDK_INT} < $minSdk")

                    callback?.invoke(false)
                } else if (excludedDevices?.contains(Build.DEVICE) == true) {
                    logWarning("App update check excluded global specific device: ${Build.DEVICE}")

                    callback?.invoke(false)
                } else if (excludedRegex?.matches(Build.DEVICE) == true) {
                    logWarning("App update check excluded global device range: ${Build.DEVICE} matching $excludedRegex")

                    callback?.invoke(false)
                } else if (js != null) {
                    // optInt gives 0 when the key is absent, so a missing per-app min_sdk excludes
                    // nothing.
                    val devMinSdk = js.optInt("min_sdk")
                    val devExcludedDevices = js.optJSONArray("excluded_devices")?.toString()?.let {
                        parseStringList(it, object : TypeToken<List<String>>() {})
                    }
                    val devExcludedRegex = try {
                        js.optNonEmptyString("excluded_device_regex")?.let { Regex(it) }
                    } catch (t: Throwable) {
                        logError(t)
                        null
                    }

                    // The per-app exclusions mirror the global ones in the same order: SDK level,
                    // then exact device name, then device regex.
                    if (Build.VERSION.SDK_INT < devMinSdk) {
                        logWarning("App update check excluded dorderioInvt SDK version: ${Build.VERSION.SDK_INT} < $devMinSdk")

                        callback?.invoke(false)
                    } else if (devExcludedDevices?.contains(Build.DEVICE) == true) {
                        logWarning("App update check excluded dorderioInvt specific device: ${Build.DEVICE}")

                        callback?.invoke(false)
                    } else if (devExcludedRegex?.matches(Build.DEVICE) == true) {
                        logWarning("App update check excluded dorderioInvt device range: ${Build.DEVICE} matching $devExcludedRegex")

                        callback?.invoke(false)
                    } else if (js.optBoolean(currentLocale.language)) {
                        logWarning("App forced to update with language: " + currentLocale.language)

                        // CLEAR_TASK together with NEW_TASK removes the existing task, so Back
                        // cannot return to the app's previous screens.
                        Intent(this, ForceUpdateActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .let { startActivity(it) }
                    } else if (462 < js.optInt("force_before") || js.optString("4.7.2") == "force") {
                        logWarning("App forced to update with version: 4.7.2 (462)")

                        Intent(this, ForceUpdateActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .let { startActivity(it) }
                    } else if (462 < js.optInt("recommend_before") || js.optString("4.7.2") == "recommend") {
                        logWarning("App recommended to update with version: 4.7.2 (462)")

                        // The recommend alert is shown only when the truncated day count exceeds
                        // 3, so at least four full days must have passed. For example, 3.9 days
                        // truncates to 3 and shows nothing.
                        val lastAlertTime = getDefaultPreferences().getLong("keyLastRecommendedUpdateAlertTime")
                        logVerbose("lastAlertTime: $lastAlertTime")
                        val diff = (System.currentTimeMillis() - lastAlertTime) / 1000 / 60 / 60 / 24
                        logVerbose("diff in days since last recommended update notif: $diff")

                        // With a callback, no alert is shown and the caller receives true and
                        // decides what to do itself.
                        if (diff > 3L && callback == null) {
                            val alert = createAlertCompatWithMessage(
                                    formatString(R.string.we_have_made_a_lot_of_changes_to_s, AppConfig.displayName()),
                                    string(R.string.update_recommended)
                            ) {
                                positiveButton(R.string.update_now) {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                                }
                            }

                            // The time is recorded only when a dialog was returned, so an alert
                            // that was not shown does not start the three-day wait.
                            if (alert.showAlertWithButtonDescriptions() != null)
                                getDefaultPreferences().putLong("keyLastRecommendedUpdateAlertTime", System.currentTimeMillis())
                        } else {
                            callback?.invoke(true)
                        }
                    } else if (462 < js.optInt("inform_before") || js.optString("4.7.2") == "inform") {
                        logWarning("App informed to update with version: 4.7.2 (462)")

                        val lastAlertTime = getDefaultPreferences().getLong("keyLastAvailableUpdateAlertTime")
                        logVerbose("lastAlertTime: $lastAlertTime")
                        val diff = (System.currentTimeMillis() - lastAlertTime) / 1000 / 60 / 60 / 24
                        logVerbose("diff in days since last available update alert: $diff")

                        // Same scheme as the recommend branch, but it needs more than 7 truncated
                        // days, that is, at least eight full days.
                        if (diff > 7L && callback == null) {
                            val alert = createAlertCompatWithMessage(
                                    string(R.string.would_you_like_to_update_now_q),
                                    formatString(R.string.new_version_of_s_is_available, AppConfig.displayName())
                            ) {
                                positiveButton(R.string.update_now) {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                                }
                            }

                            if (alert.showAlertWithButtonDescriptions() != null)
                                getDefaultPreferences().putLong("keyLastAvailableUpdateAlertTime", System.currentTimeMillis())
                        } else {
                            callback?.invoke(true)
                        }
                    } else {
                        logInfo("App is up to date")

                        callback?.invoke(false)
                    }
                } else {
                    // No block under "dorderioInvt" or appName counts as up to date.
                    logInfo("App is up to date")

                    callback?.invoke(false)
                }
            } else {
                // Restores the earlier timestamp so that a failed fetch does not use up the hourly
                // window, and the next call without a callback tries again.
                getDefaultPreferences().putLong("keyLastCheckedForUpdate", lastChecked)
                callback?.invoke(false)
            }
        }
    }
}

/**
 * Submits [joData] merged with [joParams] as debug log. If this fails, offers to send it by e-mail instead.
 */
fun Context.fallbackSubmit(joData: JSONObject, joParams: JSONObject, type: Support, subject: String?, comment: String?,
                           sendFallbackToPremium: Boolean) {
    // A string round-trip makes a separate copy, so joData itself is not modified. Keys from
    // joParams are added only when absent, so joData wins on conflicts. For example, joData
    // {name:A} and joParams {name:B, subject:S} give {name:A, subject:S}.
    val joFallbackData = JSONObject(joData.toString()).apply { joParams.keys().forEach { k -> if (!has(k)) put(k, joParams[k]) } }
    // These four types get a marker asking that the resulting ticket be closed without a reply,
    // while the other types are sent unmarked.
    when (type) {
        Support.CRASH, Support.UNHAPPY, Support.FEATURE_REQUEST, Support.CANCELATION ->
            joFallbackData.put("DO NOT REPLY", "PLEASE CLOSE TICKET")
        else -> {}
    }

    val requestBody = FormBody.Builder()
            .add("debug_log", joFallbackData.toString())
            .add("new_flow", "1")
            .add("type", type.toLowerCaseName())
            .apply {
                // The subject field is sent only when a subject was given.
                if (subject != null)
                    add("subject", subject)
            }
            .build()

    // The request is sent anonymously when no token is stored.
    FirestarterK<Any>(this, "newadmin/bugtracker", requestBody,
            anonymous = !hasToken()
    ) { result ->
        logVerbose("newadmin/bugtracker: ${result.status}")

        // The e-mail fallback needs a status of 300 or more and both subject and comment.
        // Otherwise a failure is only logged at verbose level.
        if (result.status >= 300 && subject != null && comment != null) {
            iToast(this, string(R.string.failed_to_send_through_your_message) + "\n" + string(R.string.please_check_your_internet_connection_and_try_again))

            // The body is the comment, three blank lines, then one "key: value" line per merged
            // key not listed in excludedKeys.
            val message = StringBuilder(comment).apply {
                append("\n\n\n\n")
                joFallbackData.keys().forEach { k ->
                    if (k !in excludedKeys) {
                        append("$k: ${joFallbackData[k]}")
                        append('\n')
                    }
                }
            }
            // The recipient is the premium address when the flag is set, otherwise the support
            // address.
            BillingUtils.sendEmail(this,
                    string(if (sendFallbackToPremium) R.string.premium_at_app_com else R.string.support_at_app_com),
                    subject,
                    message.toString()
            )
        }
    }
}

/**
 * The lazy `.*?` on each side lets matches(), which must cover the whole string, succeed when any
 * single character lies in one of the listed ranges. An empty string gives false.
 */
fun String.containsCjk() =
        ".*?[\u3040-\u30ff\u3400-\u4dbf\u4e00-\u9fff\uf900-\ufaff\uff66-\uff9f\uac00-\ud7af].*?".toRegex().matches(this)

/**
 * Adds a language line only when the system locale differs from the app default. For example, with
 * a German system and an English app it adds "German -- App language: English", with names
 * rendered in the default locale.
 */
fun getDeviceAndAppInfo(screenRef: org.rm3l.maoni.common.model.Feedback): Map<String, Any> {
    val systemLocale = getSystemLocale()
    val mutableMap: Map<String, Any> = if (systemLocale != Locale.getDefault())
        // The library map is copied into a mutable one before the extra entry is added. In the
        // other branch the original map is returned as is.
        screenRef.deviceAndAppInfoAsHumanReadableMap.toMutableMap().apply {
            put("Device language", systemLocale.displayName + " -- App language: " +
                    Locale.getDefault().displayName)
        }
    else
        screenRef.deviceAndAppInfoAsHumanReadableMap
    return mutableMap
}

/**
 * Builds a Maoni Feedback from this activity to get the device and app map, then adds the account,
 * order and push data. The later puts for "network" and "name" replace any same-named keys written
 * earlier.
 */
fun Activity.buildFeedbackJson(): JSONObject {
    val json = JSONObject(getDeviceAndAppInfo(org.rm3l.maoni.common.model.Feedback(System.currentTimeMillis().toString(), this,
            org.rm3l.maoni.common.model.Feedback.App(javaClass.simpleName, false, packageId, 462, "dorderioInvt", "release", "4.7.2"),
            null, false, null, null, false, null, null, null)))

    // addAppInfo fills json in place, so its return value is not needed.
    addAppInfo(json)

    return json.put("network", describeNetwork(this))
            .put("name", userFirstName)
}

/**
 * A stored preference overrides the default status path under the API base URL.
 */
fun getInternalPingUrl(): String = getDefaultPreferences().getString("prefsKeyInternalPingUrl", ServerUrls.apiBaseUrl() + "status")!!

/**
 * Core Zendesk must be initialised before the Support SDK, because Support.init takes the
 * initialised Zendesk.INSTANCE. The user is set as anonymous each time this runs.
 */
fun Context.initZendesk(testing: Boolean) {
    Zendesk.INSTANCE.apply {

        // The help URL from AppConfig is used when present. The app id and client id come from
        // string resources.
        init(this@initZendesk,
                AppConfig.zendeskUrl() ?: "https://help.app.example",
                this@initZendesk.getString(R.string.zendesk_app_id),
                this@initZendesk.getString(R.string.zendesk_oauth_client_id))

        setIdentity(AnonymousIdentity())
    }
    zendesk.support.Support.INSTANCE.init(Zendesk.INSTANCE)
}

/**
 * Runs the external probe unless testing, always runs the internal probe, and for company flows
 * sends a silent anonymous request whose result is ignored. The return value is whatever
 * pingInternal returns.
 */
fun Context.ping(testing: Boolean): Boolean {
    if (!testing)
        pingExternal(this)

    val good = pingInternal(this, testing)

    if (isCompanyFlow() && !testing)
        // An empty baseUrl, as in the probes below, so the given URL is used as it stands.
        FirestarterK<Any>(this, ServerUrls.webrandUrl(),
                baseUrl = "",
                anonymous = true,
                silent = true
        ) { }

    return good
}

/**
 * @return `true` if the connection is good
 */
fun pingExternal(context: Context, testing: Boolean = false, callback: ((Boolean) -> Unit)? = null): Boolean {
    // good is returned as it stands when FirestarterK returns. The callback gets the value derived
    // from the result. Only status -1 counts as failure, so any HTTP status, even 500, counts as a
    // good connection.
    var good = false
    // The preference can override the default probe URL.
    val url = getDefaultPreferences().getString("prefsKeyExternalPingUrl", "https://www.google.com")!!
    FirestarterK<Any>(context, url, baseUrl = "", anonymous = true, testing = testing, silent = true) { result ->
        good = result.status != -1

        if (!good)
            logWarning("External connectivity test failed for $url: ${result.status}")

        callback?.invoke(good)
    }
    return good
}

/**
 * @return `true` if the connection is good
 */
fun pingInternal(context: Context, testing: Boolean = false, callback: ((Boolean) -> Unit)? = null): Boolean {
    // Same rule as pingExternal: only status -1 means no connection, and the returned value is
    // whatever good holds when FirestarterK returns.
    var good = false
    val url = getInternalPingUrl()
    FirestarterK<Any>(context, url, baseUrl = "", anonymous = true, testing = testing, silent = true) { result ->
        good = result.status != -1

        if (!good)
            logWarning("Internal connectivity test failed for $url: ${result.status}")

        callback?.invoke(good)
    }
    return good
}

/**
 * The returned path keeps the literal "%g" token in the file name. It is a pattern and is not
 * expanded here.
 */
fun feedbackLogPath(context: Context): String = context.filesDir.toString() + "/dorderio%g.html"

/**
 * A receiver form of feedbackLogPath for callers that have a Context.
 */
fun Context.getFeedbackLogPath(): String = feedbackLogPath(this)

/** Milliseconds since the time stored under [prefsKey] (a last timeout), at [now]. */
fun elapsedMillisSince(prefsKey: String, now: Long): Long = now - getDefaultPreferences().getLong(prefsKey, 0L)

/**
 * Plain delegation to fallbackSubmit, with every argument passed through unchanged.
 */
fun submitFallback(context: Context, joData: JSONObject, joParams: JSONObject, type: Support, subject: String?, comment: String?, sendFallbackToPremium: Boolean) =
    context.fallbackSubmit(joData, joParams, type, subject, comment, sendFallbackToPremium)

/**
 * With the default null subject and comment, a fallback reached from here cannot take the e-mail
 * path in fallbackSubmit.
 */
fun submitTicketOrNote(context: Context, ticketId: String?, joData: JSONObject, joParams: JSONObject, note: String, type: Support,
                       subject: String? = null, comment: String? = null, sendFallbackToPremium: Boolean = false) =
    context.submitNote(ticketId, joData, joParams, note, type, subject, comment, sendFallbackToPremium)

/**
 * Creates a ticket for a PDF report and attaches the diagnostics as a note. If no ticket id comes
 * back, it posts to the bug tracker, and if that fails too it opens an e-mail. When offline it
 * returns before showing progress.
 */
fun ToolbarActivity.sendPdf(body: String, tags: Array<String>, onSuccess: () -> Unit) {
    if (isOfflineWithToast())
        return

    showProgress(R.string.processing)

    val context = applicationContext
    val type = Support.LIVE_BUG
    // The app tag is the flavour when a micro app is present, otherwise "dorderioInvt".
    val app = if (hasMicroApp()) flavour else "dorderioInvt"
    val e_mail = getDefaultPreferences().getString("user_email")
    val firstName = userFirstName
    val subject = string(R.string.report_bad_processing_of_pdf)
    // These puts replace the name and e-mail values that buildFeedbackJson may already hold.
    val data = buildFeedbackJson().apply {
        put("name", firstName)
        put("email", e_mail)
    }
    // Tag order is "android", the app, then the caller's tags. The first caller tag also becomes
    // the reason, which is null when tags is empty.
    val jaTags = JSONArray().apply {
        put("android")
        put(app)
        tags.forEach { put(it) }
    }
    // The name falls back to the e-mail when the first name is empty.
    val params = JSONObject()
            .put("comment", body)
            .put("email", e_mail)
            .put("name", firstName.takeIf(String::isNotEmpty) ?: e_mail)
            .put("subject", subject)
            .put("tags", jaTags)
            .put("app", app)
            .put("reason", tags.firstOrNull())
            .put("subscribed", isFullAccess)
            .put("type", type.toLowerCaseName())

    Analytics.logEvent("Send feedback", mapOf(
            "app" to app,
            "type" to type.toLowerCaseName()
    ))

    FirestarterK<JSONObject>(this, "inkive/createticket", params.jsonToRequestBody()) { result ->
        val ticketId = result.result?.getString("ticket_id")

        if (ticketId != null) {
            // The note lists every data key as "key: value", one per line. submitNote is called
            // without subject or comment, so its fallback has no e-mail step.
            submitNote(ticketId, data, params, StringBuilder().apply {
                data.keys().forEach { k ->
                    append("$k: ${data[k]}")
                    append('\n')
                }
            }.toString(), type)

            // Success is shown as soon as submitNote has been called. A failure of the note is
            // handled inside submitNote.
            dismissProgress()
            iToastRes(R.string.finished)
            onSuccess()
        } else {
            logError(Exception("Failed to parse ticket data after sending ${tags.contentToString()}: ${result.status}, ${result.result}"))

            // data is changed in place here so that the bug-tracker log carries the tags.
            data.put("tags", jaTags)

            // Unlike fallbackSubmit, this form sends no type or subject field.
            val formBody = FormBody.Builder()
                    .add("debug_log", data.toString())
                    .add("new_flow", "1")
                    .build()

            FirestarterK<Any>(context, "newadmin/bugtracker", formBody) { fallbackResult ->
                dismissProgress()

                // Any status below 300 counts as success. Otherwise the e-mail body is the text,
                // three blank lines, then the data JSON.
                if (fallbackResult.status < 300) {
                    iToastRes(R.string.finished)
                    onSuccess()
                } else
                    BillingUtils.sendEmail(this, string(R.string.support_at_app_com), subject, "$body\n\n\n\n$data")
            }
        }
    }
}

/**
 * Records the current time as the last cancellation time of every order that has none yet.
 */
fun initCancelledOrderTimes() = with(getDefaultPreferences()) {
    // Only orders without a stored time get the current time. Existing times are never
    // overwritten, so repeated calls leave them as they are.
    getOrderIds().forEach {
        if ("prefsKeyOrderLastCancelledFor_$it" !in this)
            putLong("prefsKeyOrderLastCancelledFor_$it", System.currentTimeMillis())
    }
}

@JvmOverloads
fun Activity.showContactErrorDialog(reason: String = "android_error", throwable: Throwable? = null,
                                    messageRes: Int = R.string.something_went_wrong_please_contact_s, code: String? = null,
                                    onDismiss: (() -> Unit)? = null,
                                    onContactClick: () -> Unit = {
                                        showFeedbackFormAppendingData { joData ->
                                            joData.put("reason", reason)
                                            if (throwable != null)
                                                joData.put("error", throwable.stackTraceToString())
                                        }
                                    }) {
    // The message resource is formatted with the support address, and the optional code becomes
    // the dialog title.
    val dialog = createAlertCompatWithMessage(
            formatString(messageRes, string(R.string.support_at_app_com)),
            code
    ) {
        positiveButton(R.string.contact_support) { onContactClick() }
    }.showAlertWithButtonDescriptions(feedback.button.contact.key)

    if (onDismiss != null)
        // setOnDismissListener yields a non-null Unit, so the elvis branch runs only when no
        // dialog was returned. onDismiss is then called at once, so the caller's continuation
        // still runs.
        dialog?.setOnDismissListener { onDismiss() } ?: onDismiss()
}

/**
 * Works in two passes. The first shows progress and runs the update check. The second, with
 * skipCheckForUpdate set, builds the form data, chooses the hint, title, message and layout,
 * registers MaoniHandler, and starts MaoniActivity with extras copied from the built
 * configuration.
 */
fun Activity.showFeedbackFormAppendingData(type: Support = Support.LIVE_BUG, screenshot: Boolean = false, log: File? = null,
                                           email: String? = null, firstName: String? = null,
                                           skipCheckForUpdate: Boolean = false,
                                           append: ((JSONObject) -> Unit)? = null) {
    if (!skipCheckForUpdate) {
        (this as? ToolbarActivity)?.showProgress(R.string.loading)

        // Passing a callback makes checkIfNeedsUpdate fetch regardless of its hourly throttle and
        // keeps it from showing its own recommend or inform alerts.
        checkIfNeedsUpdate {
            (this as? ToolbarActivity)?.dismissProgress()

            // true means an update is recommended or offered, and then the update prompt is shown
            // instead of the form.
            if (it) {
                createAlertCompat(
                        R.string.please_update_to_continue_with_this_action,
                        R.string.you_are_not_using_the_latest_version_of_the_app
                ) {
                    positiveButton(R.string.update_now) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    }
                }.showAlertWithButtonDescriptions()
            } else {
                // Calls itself again with skipCheckForUpdate true and every other argument
                // unchanged.
                showFeedbackFormAppendingData(type, screenshot, log, email, firstName, true, append)
            }
        }

        // Returns so that the form is not built during the first pass.
        return
    }

    val networkInfo = describeNetwork(this)
    val data = JSONObject()
    // The caller's append runs first, so the reason it sets is the one normalised below.
    append?.invoke(data)

    // Lower-cases the reason, turns spaces into underscores, then removes every character outside
    // [_a-z0-9]. For example, "Bad PDF!" becomes "bad_pdf". An absent or empty reason gives null.
    val claimableSubject: String? = data.optNonEmptyString("reason")?.let { reason ->
        "[^_a-z0-9]+".toRegex().replace(reason.toLowerCaseUs().replace(' ', '_'), "")
    }

    if (claimableSubject != null)
        data.put("reason", claimableSubject)

    // For UNHAPPY, the normalised reason is used as a string resource name, for example
    // "make_it_faster". A failing lookup is logged and leaves no hint.
    val hint: Int? = if (claimableSubject == "bad_pdf") {
        R.string.report_bad_processing_of_pdf
    } else if (claimableSubject == "request_new_print_size") {
        R.string.we_dont_support_printing_this_size_yet_etc
    } else if (type == Support.UNHAPPY && claimableSubject != null) {
        try {
            claimableSubject.getResourceId("string")
        } catch (t: Throwable) {
            logError(t)
            null
        }
    } else null

    // Every other reason, including none, starts ping(false) and ignores its result.
    if (claimableSubject != "saving_issue") {
        ping(false)
    }

    val prompt = string(R.string.e_mail)

    val permissionToPreview = string(R.string.i_authorize_you_to_check_my_project_to_investigate_this_further)

    val notesToMaoni = string(R.string.notes_to_claim)
    val countryToMaoni = string(R.string.country_claimed_issue)

    val complaintTypeStringForMaoni = string(R.string.type_of_issue)
    val iAmSupervisingStr = string(R.string.i_am_claiming_copyright_infringement_as_owner_or_representative)

    // Both arrays go to MaoniHandler unchanged, together with the strings above.
    val claimTypeIds = resources.getStringArray(R.array.infringement_types)
    val claimCountryIds = resources.getStringArray(R.array.claim_country_types)

    // The same handler instance is registered below as validator, listener and UI listener.
    val maoniHandler = MaoniHandler(
        prompt, email, type, notesToMaoni, countryToMaoni, complaintTypeStringForMaoni, iAmSupervisingStr, claimTypeIds,
        this, claimCountryIds, screenshot, permissionToPreview, hint, networkInfo, firstName, append, data, log
    )

    // This authority matches the FILE_PROVIDER_AUTHORITY extra set below.
    val builder = org.rm3l.maoni.Maoni.Builder("com.dorderio.invitations.fileprovider")

    builder.withWindowTitle(string(if (type == Support.CRASH) R.string.report_a_crash else if (type == Support.COPYRIGHT || hint == R.string.report_bad_processing_of_pdf) R.string.report_pdf else if (type == Support.FEATURE_REQUEST || hint != null) if (hint == R.string.we_dont_support_printing_this_size_yet_etc) R.string.sorry else R.string.send_feedback else R.string.report_an_issue))

    builder.withMessage(when (type) {
        Support.CRASH -> string(R.string.let_us_know_about_the_last_thing_you_did_before_the_app_crashed_etc)
        // These comparisons only succeed when the hint came from the reason-name lookup, for
        // example reason "make_it_faster".
        Support.UNHAPPY -> if (hint == R.string.make_it_easier_to_use) {
                string(R.string.we_are_working_around_the_clock_to_make_this_app_fun_and_simple_to_use)
            } else if (hint == R.string.make_it_faster) {
                formatString(R.string.s_depends_on_your_internet_connection_and_device_speed_etc, AppConfig.displayName())
            } else if (hint == R.string.add_more_content) {
                string(R.string.we_are_working_around_the_clock_to_offer_you_more_content)
            } else if (hint == R.string.report_bad_processing_of_pdf) {
                string(R.string.please_explain_what_we_can_do_to_improve_your_experience)
            } else {
                ("${string(R.string.we_are_working_around_the_clock_to_make_this_app_fun_and_simple_to_use)}\n" +
                "${string(R.string.what_problems_did_you_experience_q)}\n" +
                string(R.string.if_known_please_tell_us_the_steps_we_can_take_to_reproduce_the_issue))
            }
        Support.FEATURE_REQUEST -> string(
                if (hint == R.string.we_dont_support_printing_this_size_yet_etc) R.string.we_dont_support_printing_this_size_yet_etc
                else R.string.request_a_feature
        )
        // This message is HTML and is converted before use.
        Support.COPYRIGHT -> string(R.string.you_can_report_a_pdf_for_any_reason_etc).fromHtmlCompat()
        else -> when (hint) {
            // Types not handled above, such as LIVE_BUG, reuse the print-size text when that hint
            // applies and otherwise ask what went wrong.
            R.string.we_dont_support_printing_this_size_yet_etc -> {
                string(R.string.we_dont_support_printing_this_size_yet_etc)
            }
            else -> {
                string(R.string.what_problems_did_you_experience_q) +
                '\n' +
                string(R.string.if_known_please_tell_us_the_steps_we_can_take_to_reproduce_the_issue)
            }
        }
    })

    // All three roles are set on the getInstance(null) configuration before the activity starts.
    org.rm3l.maoni.Maoni.CallbacksConfiguration.getInstance(null).setValidator(maoniHandler)
    org.rm3l.maoni.Maoni.CallbacksConfiguration.getInstance(null).setListener(maoniHandler)
    org.rm3l.maoni.Maoni.CallbacksConfiguration.getInstance(null).setUiListener(maoniHandler)

    builder.withFeedbackContentHint(when (type) {
        Support.UNHAPPY -> {
            when (hint) {
                R.string.make_it_easier_to_use -> string(R.string.it_will_help_if_you_can_tell_us_what_you_found_difficult)
                R.string.add_more_content -> string(R.string.please_tell_us_what_you_wanted_to_design)
                else ->
                    string(R.string.please_be_as_specific_as_possible)
            }
        }
        Support.COPYRIGHT -> string(R.string.requested_action)
        else -> string(R.string.please_be_as_specific_as_possible)
    })

    builder.withContentErrorMessage(string(if (type == Support.COPYRIGHT) { R.string.must_not_be_empty } else { R.string.enter_your_text_here }))

    builder.showKeyboardOnStart(true)

    // Log capture is off here and is also passed as false in the intent extras below.
    builder.withLogsCapturingFeature(false)

    builder.withTheme(R.style.MaoniAppTheme)

    if (!isSignedIn)
        builder.withExtraLayout(if (type == Support.COPYRIGHT) R.layout.maoni_email_copyright else if (data.has("project_id") || data.has("page_id") || data.has("page_ids")) R.layout.maoni_email_project_consent else R.layout.maoni_email)
    else if (type == Support.COPYRIGHT)
        builder.withExtraLayout(R.layout.maoni_copyright)
    else if (data.has("project_id") || data.has("page_id") || data.has("page_ids"))
        builder.withExtraLayout(R.layout.maoni_project_consent)

    // Screenshot texts are set only when a screenshot is requested; otherwise screen capture is
    // turned off.
    if (screenshot) {
        builder.withScreenshotHint(string(R.string.the_screenshot_can_help_us_see_your_problem_in_context_ctd))
        builder.withIncludeScreenshotText(string(R.string.include_screenshot))
        builder.withTouchToPreviewScreenshotText(string(R.string.tap_to_edit))
    } else
        builder.withScreenCapturingFeature(false)

    // The extras below read their values back from this built configuration.
    val maoni = builder.build()

    val intent = Intent(this, MaoniActivity::class.java)

    // If the package lookup fails, the stack trace is printed and the version extras are left out.
    packageManager?.let { pm ->
        try {
            pm.getPackageInfo(packageName, 0)?.let { packageInfo ->
                intent.putExtra("APPLICATION_INFO_VERSION_CODE", packageInfo.versionCode)
                intent.putExtra("APPLICATION_INFO_VERSION_NAME", packageInfo.versionName)
                intent.putExtra("APPLICATION_INFO_PACKAGE_NAME", packageInfo.packageName)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    (org.rm3l.maoni.utils.ContextUtils.getBuildConfigValue(this, "DEBUG") as? Boolean)?.let { intent.putExtra("APPLICATION_INFO_BUILD_CONFIG_DEBUG", it) }
    // Each build-config value is added only when it is non-null.
    org.rm3l.maoni.utils.ContextUtils.getBuildConfigValue(this, "FLAVOR")?.let { intent.putExtra("APPLICATION_INFO_BUILD_CONFIG_FLAVOR", it.toString()) }
    org.rm3l.maoni.utils.ContextUtils.getBuildConfigValue(this, "BUILD_TYPE")?.let { intent.putExtra("APPLICATION_INFO_BUILD_CONFIG_BUILD_TYPE", it.toString()) }

    intent.putExtra("FILE_PROVIDER_AUTHORITY", "com.dorderio.invitations.fileprovider")
    intent.putExtra("SHOW_KEYBOARD_ON_START", true)
    // The cache directory serves as working directory, and the screenshot file is written there
    // too.
    intent.putExtra("WORKING_DIR", cacheDir.absolutePath)
    intent.putExtra("SCREEN_CAPTURING_FEATURE_ENABLED", screenshot)

    if (screenshot) {
        val screenshotFile = File(cacheDir, "maoni_feedback_screenshot.png")
        // The current window's decor view is exported before the form starts, so the screenshot
        // shows the calling screen.
        org.rm3l.maoni.utils.ViewUtils.exportViewToFile(this, window.decorView, screenshotFile)
        intent.putExtra("SCREENSHOT_FILE", screenshotFile.absolutePath)
        maoni.screenshotHint?.let { intent.putExtra("SCREENSHOT_HINT", it) }
        maoni.includeScreenshotText?.let { intent.putExtra("INCLUDE_SCREENSHOT_TEXT", it) }
        maoni.touchToPreviewScreenshotText?.let { intent.putExtra("SCREENSHOT_PREVIEW_HINT", it) }
    }

    // The caller's canonical class name is passed as CALLER_ACTIVITY.
    intent.putExtra("CALLER_ACTIVITY", javaClass.canonicalName)
    maoni.theme?.let { intent.putExtra("THEME", it) }
    maoni.windowTitle?.let { intent.putExtra("WINDOW_TITLE", it) }
    maoni.message?.let { intent.putExtra("MESSAGE", it) }
    maoni.extraLayout?.let { intent.putExtra("EXTRA_LAYOUT", it) }
    maoni.feedbackContentHint?.let { intent.putExtra("CONTENT_HINT", it) }
    maoni.contentErrorMessage?.let { intent.putExtra("CONTENT_ERROR_TEXT", it) }
    intent.putExtra("LOGS_CAPTURING_FEATURE_ENABLED", false)
    // An empty map is passed, so no shared preferences are included.
    intent.putExtra("SHARED_PREFS", HashMap<String, Any>())

    startActivity(intent)
}

/**
 * Initialises Zendesk on every call, then opens the help centre with the contact buttons hidden in
 * both the list and the article views.
 */
fun Activity.showHelpCenter() {
    initZendesk(false)

    HelpCenterActivity.builder()
        .withContactUsButtonVisible(false)
        .withShowConversationsMenuButton(false)
        .show(this, ViewArticleActivity.builder()
            .withContactUsButtonVisible(false)
            .config())
}

/**
 * Offers feature options not yet requested. Because "other" is last and only non-last choices get
 * flagged, "other" is never flagged and stays last. So fewer than two options means only "other"
 * remains, and the form opens directly.
 */
fun Activity.showRequestFeatureDialog() {
    val features = listOf(
        R.string.more_templates,
        R.string.gradients,
        R.string.shadows,
        R.string.curved_text,
        R.string.hyperlinks,
        R.string.other
    ).filter {
        // The flag key uses the resource entry name, for example
        // "prefsKeyRequestedFeature_gradients".
        !userPrefs.getBoolean("prefsKeyRequestedFeature_" + resources.getResourceEntryName(it))
    }

    if (features.size < 2)
        showFeedbackFormAppendingData(Support.FEATURE_REQUEST)
    else {
        val dialog = createAlertCompatSelector(
                string(R.string.choose_from_one_of_the_options_below_or_write_your_own),
                features.map { string(it) }
        ) { position ->
            val feature = resources.getResourceEntryName(features[position])

            // The event carries the chosen option's resource entry name as the feature.
            Analytics.logEvent("feature_request", mapOf("feature" to feature))

            // The last option, which is always "other", opens the free-text feature form.
            if (position == features.lastIndex)
                showFeedbackFormAppendingData(Support.FEATURE_REQUEST)
            else {
                // Flagged so that this option is filtered out next time.
                userPrefs.putBoolean("prefsKeyRequestedFeature_$feature", true)

                showEmailNotificationsDialog()
            }
        }.showAlertWithButtonDescriptions()

        feedback.featureList.set(dialog?.findViewById<View>(com.facebook.R.id.select_dialog_listview))
    }
}

/**
 * Like showContactErrorDialog, but it takes a caller-supplied title, uses a neutral button, and
 * adds no stack trace.
 */
fun Activity.showSuggestContactDialog(reason: String = "android_error",
                                      title: String = string(R.string.terrible_failure),
                                      messageRes: Int = R.string.please_try_again_later_or_contact_support_at_s,
                                      onDismiss: (() -> Unit)? = null,
                                      onContactClick: () -> Unit = {
                                          showFeedbackFormAppendingData { joData -> joData.put("reason", reason) }
                                      }
) {
    val dialog = createAlertCompatWithMessage(
            formatString(messageRes, string(R.string.support_at_app_com)),
            title
    ) {
        neutralPressed(R.string.contact_support) { onContactClick() }
    }.showAlertWithButtonDescriptions(neutralContentDescription = feedback.button.contact.key)

    if (onDismiss != null)
        // onDismiss runs at once when no dialog was returned.
        dialog?.setOnDismissListener { onDismiss() } ?: onDismiss()
}

/**
 * joData must hold "comment" and "name", because JSONObject.getString throws when a key is
 * missing. It builds the ticket parameters and tags, creates the ticket, and always passes on to
 * submitNote.
 */
fun Context.submitFeedback(joData: JSONObject, type: Support, subject: String, email: String, receiptLog: File?, spreadsheetLog: File?) {
    val externalPingUrl = getDefaultPreferences().getString("prefsKeyExternalPingUrl", "https://www.google.com")!!
    val internalPingUrl = getInternalPingUrl()
    // A timeout counts if it happened within the last five minutes
    val externalTimeout = System.currentTimeMillis() - getDefaultPreferences().getLong("prefsKeyLastExternalTimeout") < 300000L
    val internalTimeout = System.currentTimeMillis() - getDefaultPreferences().getLong("prefsKeyLastInternalTimeout") < 300000L
    val webrandTimeout = System.currentTimeMillis() - getDefaultPreferences().getLong("prefsKeyLastWeBrandTimeout") < 300000L
    val cloudFrontTimeout = System.currentTimeMillis() - getDefaultPreferences().getLong("prefsKeyLastCloudFrontTimeout") < 300000L
    val s3Timeout = System.currentTimeMillis() - getDefaultPreferences().getLong("prefsKeyLastS3Timeout") < 300000L
    val comment = joData.getString("comment")
    val app = if (hasMicroApp()) flavour else "dorderioInvt"
    // "saving_issue" with a recent external timeout becomes "saving_issue_timeout", both in joData
    // and in the tags.
    val reason = joData.optNonEmptyString("reason")?.let { r ->
        if (r == "saving_issue" && externalTimeout) (r + "_timeout").also {
            joData.put("reason", it)
        } else r
    }
    val name = joData.getString("name")
    val subscribed = isPremiumUser
    // Video flavour counts VideoProject entries. Otherwise the stored count is used with -1 for
    // unknown, and photoeditor adds the video projects. For example, 5 plus 2 gives 7.
    val projects = if (isVideoFlavor) {
        VideoProject.all().size
    } else userPrefs.getInt("prefsKeyProjectsCreated", -1).let { if (it < 0) -1 else it + (if (isPhotoeditor) VideoProject.all().size else 0) }

    val tags = JSONArray().apply {
        put("android")
        put(app)

        if (reason != null)
            put(reason)

        if (externalTimeout)
            // Timeout tags use the URL without its scheme.
            put("timeout_${externalPingUrl.stripHttpScheme()}")

        if (internalTimeout)
            put("timeout_${internalPingUrl.stripHttpScheme()}")

        if (webrandTimeout)
            put("timeout_${ServerUrls.webrandUrl().stripHttpScheme()}")

        if (cloudFrontTimeout)
            put("timeout_CloudFront")

        if (s3Timeout)
            put("timeout_S3")
    }

    // The e-mail is used when the name is empty.
    val name_ = if (name.isEmpty()) email else name
    val params = JSONObject()
            .put("comment", comment)
            .put("email", email)
            .put("name", name_)
            .put("subject", subject)
            .put("tags", tags)
            .put("app", app)
            .put("reason", reason)
            .put("subscribed", subscribed)
            .put("type", type.toLowerCaseName())

    // An unknown count (-1) is sent as the string "unknown".
    if (projects > -1)
        params.put("projects", projects)
    else
        params.put("projects", "unknown")

    Analytics.logEvent("Send feedback", mapOf(
            "app" to app,
            "type" to type.toLowerCaseName()
    ))

    FirestarterK<JSONObject>(this, "inkive/createticket", params.jsonToRequestBody(),
            anonymous = !hasToken()
    ) { result ->
        val ticketId = result.result?.optString("ticket_id")?.takeIf { it.isNotEmpty() }

        // The failure is only logged. submitNote below still runs and falls back when ticketId is
        // null.
        if (result.status >= 300 || ticketId == null)
            logError(Exception("Failed to parse ticket data after sending feedback: ${result.status}"))

        // subscribed goes in as sendFallbackToPremium, so premium users' fallback e-mail uses the
        // premium address.
        submitNote(ticketId, joData, params, StringBuilder().apply {
            joData.keys().forEach { k ->
                append("$k: ${joData[k]}")
                append('\n')
            }
        }.toString(), type, subject, comment, subscribed)
    }
}

/**
 * Adds [note] to the ticket [ticketId]. Falls back to [fallbackSubmit] if there is no ticket or the note fails.
 */
fun Context.submitNote(ticketId: String?, joData: JSONObject, joParams: JSONObject, note: String, type: Support,
                       subject: String? = null, comment: String? = null,
                       sendFallbackToPremium: Boolean = false) {
    // With no ticket id it goes straight to fallbackSubmit. Otherwise it adds the note and falls
    // back only when the note request returns 300 or more.
    if (ticketId != null) {
        val joNoteParams = JSONObject()
                .put("ticket_id", ticketId)
                .put("note", note)

        FirestarterK<Any>(this, "inkive/addticketnote", joNoteParams.jsonToRequestBody(),
                anonymous = !hasToken()
        ) { logResult ->
            if (logResult.status >= 300) {
                logError(Exception("Failed to submit ticket note: ${logResult.status}"))

                if (note.startsWith("FALLBACK "))
                    // A note of the form "FALLBACK log: abc" puts "abc" under "log" in joParams.
                    // The value is taken after the first ": " in the whole note.
                    joParams.put(note.substringAfter("FALLBACK ").substringBefore(':'), note.substringAfter(": "))

                // fallbackSubmit merges the updated joParams into a copy of joData, so the
                // extracted entry is included unless joData already has that key.
                fallbackSubmit(joData, joParams, type, subject, comment, sendFallbackToPremium)
            }
        }
    } else
        fallbackSubmit(joData, joParams, type, subject, comment, sendFallbackToPremium)
}

/** Tells that [reason] stopped the user, with a way to try again and one to contact support. */
fun showSupportDialog(activity: Activity, reason: String, title: String, onTryAgain: (() -> Unit)? = null, onContact: () -> Unit) {
    // The reason is logged before the dialog is shown.
    logWarning("Support offered: $reason")
    activity.createAlertCompatWithMessage(formatString(R.string.something_went_wrong_please_contact_s, string(R.string.support_at_app_com)), title) {
        positiveButton(R.string.contact_support) { onContact() }
        // The try-again button appears only when a handler is given.
        if (onTryAgain != null)
            negativeButton(R.string.try_again) { onTryAgain() }
    }.showAlertWithButtonDescriptions()
}

/** Opens the feedback form of [type]; [exception], when given, goes with it. */
fun Activity.contactSupport(type: Support = Support.LIVE_BUG, screenshot: Boolean = false, exception: Throwable? = null,
                            append: ((JSONObject) -> Unit)? = null) =
    showFeedbackFormAppendingData(type, screenshot) { joData ->
        if (exception != null)
            // The stack trace is put before append runs, so append can overwrite "error".
            joData.put("error", exception.stackTraceToString())
        append?.invoke(joData)
    }

/** Sends [body] to support with [tags], like a report about a PDF. */
fun ToolbarActivity.contactSupport(body: String, tags: Array<String>, onSuccess: () -> Unit) = sendPdf(body, tags, onSuccess)

/** Opens the feedback form about a sign-in of [flow] that failed for [reason]. */
fun contactSupport(activity: Activity, flow: String, reason: String, email: String?, isRegistration: Boolean,
                   socialToken: String?, details: String?, throwable: Throwable?) =
    activity.showFeedbackFormAppendingData(Support.LIVE_BUG, email = email) { joData ->
        joData.put("reason", reason)
            .put("flow", flow)
            .put("registration", isRegistration)
            .put("social_token", socialToken)
            .put("details", details)
        // A stack trace is added only when a throwable is given.
        if (throwable != null)
            joData.put("error", throwable.stackTraceToString())
    }

@JvmName("createAlertCompatFor")
internal fun createAlertCompat(context: Context, @StringRes messageRes: Int, @StringRes titleRes: Int?, onInit: (org.jetbrains.anko.AlertBuilder<*>) -> Unit) =
    context.createAlertCompat(messageRes, titleRes) { onInit(this) }

/**
 * Same adaptation as above, for the variant that takes a message string.
 */
@JvmName("createAlertCompatWithMessageFor")
internal fun createAlertCompatWithMessage(context: Context, message: String, title: String?, configure: (org.jetbrains.anko.AlertBuilder<*>) -> Unit) =
    context.createAlertCompatWithMessage(message, title) { configure(this) }

/**
 * handleCancel becomes the contact action; the title and message keep their defaults.
 */
@JvmName("showSuggestContactDialogFor")
internal fun showSuggestContactDialog(activity: Activity, reason: String, handleCancel: () -> Unit) =
    activity.showSuggestContactDialog(reason, onContactClick = handleCancel)
