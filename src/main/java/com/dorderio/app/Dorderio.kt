package com.dorderio.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.RectF
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex

import co.lokalise.android.sdk.LokaliseResources
import co.lokalise.android.sdk.LokaliseResourcesVectorCompat
import co.lokalise.android.sdk.LokaliseSDK
import co.lokalise.android.sdk.core.LokaliseContextWrapper
import co.lokalise.android.sdk.core.callbacks.LokaliseCallback
import co.lokalise.android.sdk.library.api.APIController
import co.lokalise.android.sdk.library.api.callbacks.APICallback
import co.lokalise.android.sdk.library.api.callbacks.HTTPResponse
import co.lokalise.android.sdk.library.api.models.APIRequest

import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.CreditOfferActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity
import com.dorderio.app.activity.UpgradeOfferActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.LicenseableDeserialization
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.RectDeserialization
import com.dorderio.app.model.RectFDeserialization
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.silentSignInLatch
import com.dorderio.app.network.silentSignInLock
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.CrashReporter
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.activeCompany
import com.dorderio.app.utilities.clearCache
import com.dorderio.app.utilities.clearSession
import com.dorderio.app.utilities.countryCode
import com.dorderio.app.utilities.feedbackLogPath
import com.dorderio.app.utilities.formatStackTrace
import com.dorderio.app.utilities.handleConversion
import com.dorderio.app.utilities.handleImportStatus
import com.dorderio.app.utilities.hasCompanies
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.initZendesk
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.app.utilities.isProPlusOrCompany
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.languageCode
import com.dorderio.app.utilities.loadInitialData
import com.dorderio.app.utilities.localeFor
import com.dorderio.app.utilities.mapJsonObjectsTo
import com.dorderio.app.utilities.portLegacyPreferences
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.registerEventBus
import com.dorderio.app.utilities.shareTo
import com.dorderio.app.utilities.toDisplayName
import com.dorderio.app.utilities.toFileUrl
import com.dorderio.app.utilities.userIdValue
import com.dorderio.core.base.Config
import com.dorderio.core.base.SessionListener
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.AudioProvider
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.IntBooleanDeserialization
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toLowerCaseIgnoreCase
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.core.util.toast
import com.dorderio.invitations.R
import com.dots.abedalkareem.amdotsview.AMDots
import com.facebook.FacebookSdk
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.onesignal.OneSignal
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OSNotification
import com.onesignal.OSNotificationOpenResult
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.getDefaultCache
import com.squareup.picasso.getDefaultPicassoCache

import app.callbacks2.Analytics
import app.core.AppLogger
import com.dorderio.core.util.ImageRequestHandler
import app.core.LoggerRegistry
import com.dorderio.core.base.KFragmentListener
import app.system.telephonyManager
import com.dorderio.app.model.PdfImportStatus
import app.model.ScheduledPost
import app.display.PreferencesManager
import app.display.appName
import app.display.cacheDirectory
import app.display.cachedAccentColor
import app.display.cachedPrimaryColor
import com.dorderio.app.utilities.carrierName
import app.display.defaultPreferences
import app.display.defaultResources
import app.display.editDefaultPreferences
import app.display.openEditor
import app.display.externalDirectory
import app.display.getActivity
import com.dorderio.core.util.getObject
import app.display.getString
import app.display.getStringRes
import app.display.getStringSet
import app.display.libraryPackage
import app.display.putDouble
import app.display.putSerialized
import app.display.putString
import app.display.putStringRes
import app.display.putStringSet
import app.display.remove
import app.display.textResources
import app.display.updateResources
import app.display.useSystemTheme
import app.core.LogFormatter
import com.dorderio.app.utilities.LokaliseContextHelperCallbacks
import app.dialogs.ServerUrls

import java.io.File
import java.lang.reflect.Field
import java.security.SecureRandom
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.FileHandler
import java.util.logging.Logger

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Application entry point. onCreate sets up the global singletons, translations, logging and push
 * before any activity runs, and this object also receives push and event-bus callbacks.
 */
class Dorderio : Application(), SubscriptionObserver, OneSignal.NotificationOpenedHandler, OneSignal.NotificationReceivedHandler {
    companion object {
        /**
         * Null means not loaded yet or stored empty. applyConfig resets it to null so the next
         * read reloads from preferences.
         */
        var emailBlacklistCache: List<String>? = null
        var logger: Logger? = null
        var pushRegistered = false
        var activityAction: ((Activity) -> Unit)? = null
        var sessionStarted = false
        var pendingSignOut = false
        var debugEnabled = false
        var launchFlag = false
        var pendingDeepLink = ""
        var badgeCount = 0
        var maxTemplateRows = 8
        var remoteConfig: JSONObject? = null

        /** Whether a sign-in waits to be completed, with its data; closing the login screen drops both. */
        var signInPending = false
        var pendingSignInData: Any? = null

        /** The signed-in user's details, null until fetched. */
        val user get() = Cache.userDetails

        /**
         * Loads from preferences on first use. An empty stored list yields null and leaves the
         * cache null, so preferences are read again on every access until a non-empty list is
         * stored.
         */
        val emailBlacklist: List<String>?
            get() = emailBlacklistCache ?: run {
                val blacklist = defaultPreferences().getObject("prefsKeyEmailBlacklist", object : TypeToken<List<String>>() {})
                emailBlacklistCache = blacklist
                if (blacklist.isEmpty())
                    emailBlacklistCache = null

                emailBlacklistCache
            }

        /**
         * Rebuilt from the saved prefsKeyConfig string on first access. It stays null while
         * nothing is saved, so each access retries the read.
         */
        val config: JSONObject?
            get() {
                if (remoteConfig == null) {
                    val configString = defaultPreferences().getString("prefsKeyConfig")

                    if (configString.isNotEmpty())
                        remoteConfig = JSONObject(configString)
                }

                return remoteConfig
            }

        /**
         * The in-memory config is replaced first. A null json clears it in memory only and leaves
         * every stored preference untouched.
         */
        fun applyConfig(json: JSONObject?) {
            remoteConfig = json

            json?.run {
                val editor: SharedPreferences.Editor = editDefaultPreferences()

                // The list is stored only when blacklist_emails.android is exactly true, otherwise
                // it is removed. If the flag is true but the array is absent, the previously
                // stored list stays.
                if (optJSONObject("blacklist_emails")?.optBoolean("android") == true) {
                    optJSONArray("temporary_email_providers")?.let {
                        editor.putString("prefsKeyEmailBlacklist", it.toString())
                        emailBlacklistCache = null // Will get reloaded next time it is needed
                    }
                } else {
                    editor.remove("prefsKeyEmailBlacklist")
                    emailBlacklistCache = null // Will get reloaded next time it is needed
                }

                // The providers are stripped before the config is saved below, so the saved config
                // and the shared remoteConfig object do not carry a second copy of the list.
                remove("temporary_email_providers")

                if (has("s3_key"))
                    editor.putString("s3_key", getString("s3_key"))

                // Always written, and false when the key is absent.
                editor.putBoolean("cautious", optBoolean("cautious"))

                optJSONObject("ping")?.run {
                    if (has("external_ping"))
                        editor.putString("prefsKeyExternalPingUrl", getString("external_ping"))

                    if (has("internal_ping"))
                        editor.putString("prefsKeyInternalPingUrl", getString("internal_ping"))

                    if (has("s3_resolver"))
                        editor.putString("prefsKeyS3PingResolver", getString("s3_resolver"))

                    if (has("s3_pdf_ttl"))
                        // getLong throws if the value is not numeric. That aborts before the
                        // commit, so none of the editor writes from this call are saved.
                        editor.putLong("prefsKeyS3PdfTtl", getLong("s3_pdf_ttl"))
                }

                optJSONObject("pdf")?.run {
                    editor.putBoolean("prefsKeyFreePdfDownloads", optBoolean("free_downloads"))

                    if (has("package_name"))
                        editor.putString("prefsKeyOverridePdfEditorPackage", getString("package_name"))

                    if (has("pro_package_name"))
                        editor.putString("prefsKeyOverridePdfEditorProPackage", getString("pro_package_name"))
                }

                optJSONObject("ads")?.run {
                    // Ads default to enabled. Row intervals are stored only when 0 or more, so the
                    // -1 fallback keeps whatever interval was stored before.
                    editor.putBoolean("prefsKeyProjectsAdsEnabled", optBoolean("projects_our_ads_enabled", true))

                    optInt("projects_ad_row_interval", -1).let {
                        if (it > -1)
                            editor.putInt("prefsKeyProjectsAdRowInterval", it)
                    }

                    editor.putBoolean("prefsKeyTemplatesAdsEnabled", optBoolean("templates_our_ads_enabled", true))

                    optInt("templates_ad_row_interval", -1).let {
                        if (it > -1)
                            editor.putInt("prefsKeyTemplatesAdRowInterval", it)
                    }
                }

                optJSONObject("scheduler")?.run {
                    // The scheduling flag is written for every app that supports scheduling and
                    // defaults to true except for Pinterest. Scopes go straight to
                    // defaultPreferences() instead of the editor, so they are written
                    // independently of the commit below.
                    App.values().filter { it.supportsScheduling }.forEach { app ->
                        editor.putBoolean(
                            "prefsKeySchedulingEnabledTo_${app.name}",
                            optBoolean(app.toLowerCaseIgnoreCase(), app != App.PINTEREST)
                        )

                        val key = app.toLowerCaseIgnoreCase() + "_scope"

                        if (has(key))
                            defaultPreferences().putString("prefsKeySignInScopeFor_${app.name}", getString(key))
                        else
                            defaultPreferences().remove("prefsKeySignInScopeFor_${app.name}")
                    }
                }

                optJSONObject("shutterstock")?.run {
                    // The license URL is written only when present. enabled defaults to true and
                    // the modified time defaults to 0.
                    val url = optStringOrNull("license_url")

                    editor.putBoolean("prefsKeyShutterstockEnabled", optBoolean("enabled", true))
                    editor.putLong("prefsKeyShutterstockLicenseLastUpdated", optLong("license_modified_at"))
                    if (url != null) editor.putString("prefsKeyShutterstockLicenseUrl", url)
                }

                optJSONObject("images")?.run {
                    if (has("default_search_queries"))
                        editor.putString("prefsKeyDefaultImageSearchQueries", getJSONArray("default_search_queries").toString())

                    if (has("default_element_search_queries"))
                        editor.putString("prefsKeyDefaultElementSearchQueries", getJSONArray("default_element_search_queries").toString())
                }

                optJSONObject("constants")?.run {
                    // Falls back to 70000 when the server omits the count.
                    editor.putInt("prefsKeyStickersAndIcons", optInt("icondexia_available_icons", 70000))
                }

                // The array is parsed into a set, so duplicate language codes collapse to one
                // entry.
                optJSONArray("languages")?.toString()?.let { fromJson(it, StringSetTypeToken()) }?.let {
                    editor.putStringSet("prefsKeySupportedLanguages", it)
                }

                optJSONObject("pricing")?.run {
                    // Fallback prices and sizes apply per key when the server omits them, for
                    // example 59.4 annual and a 14 day annual trial.
                    editor.putDouble("monthlySubscriptionPrice", optDouble("monthly_pro_plus", 9.95))
                    editor.putDouble("annualSubscriptionPrice", optDouble("annual_pro_plus", 59.4))
                    editor.putDouble("monthlyDiscountSubscriptionPrice", optDouble("monthly_pro_plus_discount", 4.95))
                    editor.putDouble("annualDiscountSubscriptionPrice", optDouble("annual_pro_plus_discount", 35.6))
                    editor.putInt("monthlyFreeTrial", optInt("monthly_pro_plus_trial", 0))
                    editor.putInt("annualFreeTrial", optInt("annual_pro_plus_trial", 14))
                    editor.putInt("smallCreditPackAmount", optInt("credit_pack_1_size", 5))
                    editor.putInt("mediumCreditPackAmount", optInt("credit_pack_2_size", 10))
                    editor.putInt("largeCreditPackAmount", optInt("credit_pack_3_size", 30))

                    // Used for any interval entry that has no "types" value.
                    val limitedOfferTypes = "upgradeScrollable-upgrade-credits"

                    val repeatIntervals: Collection<LimitedOffer> = optJSONArray("limited_offer_repeat_intervals")?.let { intervals ->
                        ArrayList<LimitedOffer>().also { list ->
                            intervals.mapJsonObjectsTo(list) {
                                // An entry with none of s, m, h or d means one day (86,400,000
                                // ms). Otherwise the units are summed, so {"h":1,"m":30} gives
                                // 3,600,000 + 1,800,000 = 5,400,000 ms.
                                val interval = if (!it.has("s") && !it.has("m") && !it.has("h") && !it.has("d"))
                                    TimeUnit.DAYS.toMillis(1L)
                                else
                                    TimeUnit.SECONDS.toMillis(it.optLong("s")) +
                                        TimeUnit.MINUTES.toMillis(it.optLong("m")) +
                                        TimeUnit.HOURS.toMillis(it.optLong("h")) +
                                        TimeUnit.DAYS.toMillis(it.optLong("d"))

                                val types = it.optStringOrNull("types") ?: limitedOfferTypes

                                // A types value of "none" yields null for that entry instead of an
                                // offer. The period defaults to annual.
                                if (types != "none")
                                    LimitedOffer(types, it.optStringOrNull("period") ?: "annual", interval)
                                else
                                    null
                            }
                        }
                    } ?: emptyList()

                    // When the array is missing, an empty list is stored, which replaces any
                    // earlier intervals.
                    editor.putSerialized("limitedOfferRepeatIntervals", repeatIntervals, LimitedOfferListTypeToken())
                }

                // The whole config, minus the email providers, is saved so the config getter can
                // rebuild it after a restart.
                editor.putString("prefsKeyConfig", toString())
                editor.putLong("prefsKeyLastConfigUpdate", System.currentTimeMillis())

                // commit is synchronous, so the editor writes are on disk before applyConfig
                // returns.
                editor.commit()
            }
        }

        /**
         * Routes a tapped notification by its "go" value. Every fallback path reopens the app,
         * passing the notification hash so AppReopenActivity can use it.
         */
        fun handleNotificationOpened(
            context: Context,
            payloadJson: JSONObject?,
            notificationIdHashCode: Int
        ) {
            AppLogger.logInfo("Push notification opened with payload data: $payloadJson")

            updateBadgeCount(payloadJson)

            PreferencesManager.preloadTargets(context)

            var unknownTab: BottomTab? = null
            val goValue = payloadJson?.optStringOrNull("go")

            // The running build is 462. A larger reqBuild sends the user to the update screen, and
            // a missing reqBuild reads as 0.
            if (payloadJson != null && payloadJson.optInt("reqBuild") > 462) {
                AppLogger.logWarning("Push notification REDIRECT FAILED, requires more recent app version, is 462 but needs ${payloadJson.optInt("reqBuild")}")
                context.intentFor<PleaseUpdateActivity>()
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .also { context.startActivity(it) }
            } else if (goValue != null && payloadJson != null) {
                when (goValue) {
                    "format", "new_format" -> {
                        val templateId = payloadJson.optString("format_id")
                        AppLogger.logInfo("Push notification REDIRECT to format $templateId")
                        RedirectTarget.FORMAT.redirect(context, templateId)
                    }
                    "pdf" -> {
                        val projectId = payloadJson.optString("project_id")
                        val action = payloadJson.optString("action_performed")
                        AppLogger.logInfo("Push notification REDIRECT to PDF action $action for project $projectId")
                        RedirectTarget.PDF.redirect(context, projectId, action)
                    }
                    "url" -> {
                        AppLogger.logInfo("Push notification REDIRECT to open URL")
                        val url = payloadJson.optString("url")
                        AppLogger.openUrl(context, url)
                    }
                    "upgrade",
                    "credits" -> {
                        // Credits are refused for company users, and upgrades for users who are
                        // Pro+ or company.
                        if (if (goValue == "credits") hasCompanies else isProPlusOrCompany) {
                            AppLogger.logWarning("Push notification REDIRECT to $goValue FAILED, user is ${if (hasCompanies) "a company user" else "already subscribed to Pro+"}")
                            context.intentFor<AppReopenActivity>("ACTIVITIES_ABOUT_TO_CLOSE" to notificationIdHashCode)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .also { context.startActivity(it) }
                        } else {
                            val flow = payloadJson.optString("flow")

                            // Only flows that contain "discount" build a LimitedOffer, always with
                            // a zero repeat interval.
                            if (flow.contains("discount")) {
                                AppLogger.logInfo("Push notification REDIRECT to $goValue discount offer")

                                // Without "reason" and "campaign" this reads "Push discount
                                // campaign unspecified".
                                val reason = if (payloadJson.has("reason"))
                                    payloadJson.getString("reason")
                                else
                                    "Push discount campaign ${payloadJson.optString("campaign", "unspecified")}".trim()

                                val proPlusFlow = payloadJson.optString("flow").contains("pro_plus")

                                // The type is "credits", "upgradeScrollable" only on the Dorderio
                                // flavor with "scrollable" in the flow, or "upgrade". The period
                                // is empty for credits.
                                val offer = LimitedOffer(
                                    if (goValue == "credits")
                                        "credits"
                                    else if (isDorderioFlavor) {
                                        if (payloadJson.optString("flow").contains("scrollable"))
                                            "upgradeScrollable"
                                        else
                                            "upgrade"
                                    } else {
                                        "upgrade"
                                    },
                                    when {
                                        goValue == "credits" -> ""
                                        payloadJson.optString("flow").contains("monthly") -> "monthly"
                                        else -> "annual"
                                    },
                                    0L
                                )

                                // An unmatched type gives a null intent, so no activity is
                                // started.
                                when (offer.types) {
                                    "credits" ->
                                        context.intentFor<CreditOfferActivity>(
                                            "FROM_REDIRECT" to true,
                                            "argReason" to reason,
                                            "OFFER" to offer.toJsonString()
                                        )
                                    "upgrade" ->
                                        context.intentFor<UpgradeOfferActivity>(
                                            "FROM_REDIRECT" to true,
                                            "argReason" to reason,
                                            "PRO_PLUS_FLOW" to proPlusFlow,
                                            "OFFER" to offer.toJsonString()
                                        )
                                    "upgradeScrollable" ->
                                        context.intentFor<ScrollableUpgradeOfferActivity>(
                                            "FROM_REDIRECT" to true,
                                            "argReason" to reason,
                                            "PRO_PLUS_FLOW" to proPlusFlow,
                                            "OFFER" to offer.toJsonString()
                                        )
                                    else ->
                                        null
                                }?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { intent -> context.startActivity(intent) }
                            } else {
                                AppLogger.logInfo("Push notification REDIRECT to $goValue screen")

                                val reason = if (payloadJson.has("reason")) payloadJson.getString("reason")
                                else "Push campaign ${payloadJson.optString("campaign", "unspecified")}".trim()

                                if (goValue == "credits")
                                    context.intentFor<CreditPacksActivity>("FROM_REDIRECT" to true, "argReason" to reason)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .also { context.startActivity(it) }
                                else
                                    RedirectTarget.UPGRADE.redirect(context, reason, payloadJson.optStringOrNull("flow"))
                            }
                        }
                    }
                    "notifs", "addon" -> {
                        AppLogger.logInfo("Push notification REDIRECT, reopening app")
                        context.intentFor<AppReopenActivity>("ACTIVITIES_ABOUT_TO_CLOSE" to notificationIdHashCode, "OPEN_NOTIFICATIONS_SCREEN" to true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .also {
                                context.startActivity(it)
                            }
                    }
                    "send_post" -> try {
                        // A missing key or an unknown network name throws here or below, and the
                        // error is only logged.
                        val postId = payloadJson.getString("post_id")

                        AppLogger.logInfo("Push notification REDIRECT to send scheduled post $postId from reminder")

                        // schedule_time is the current time after
                        // ScheduledPost.roundUpToTenMinutes has adjusted it, formatted with
                        // DateSerialization.dateFormat.
                        val editPostRequestBody = Calendar.getInstance().apply {
                            ScheduledPost.roundUpToTenMinutes(this)
                        }.let { calendar ->
                            JSONObject()
                                .put("post_ids", JSONArray().put(postId))
                                .put(
                                    "edit_data", JSONObject()
                                    .put("posted", "1")
                                    .put("schedule_time", DateSerialization.dateFormat.format(calendar.time))
                                )
                        }

                        // The edit request is sent before the network and URL are read, so a
                        // failure further down is logged after the request has already gone out.
                        FirestarterK<Any>(
                            getActivity(context),
                            "schedulepost/editpost",
                            jsonToRequestBody(editPostRequestBody)
                        ) {
                            // Only a 200 response clears the cached templates and announces the
                            // scheduled post.
                            if (it.status == 200) {
                                Cache.setTemplates(null)
                                Event("cmdPostScheduled").post(0L)
                            }
                        }

                        val network = payloadJson.getString("social_network_type")
                        // valueOf throws on names that are not App constants, and that is caught
                        // below.
                        val app = App.valueOf(network.toUpperCaseUs())
                        val mediaUrl = payloadJson.getString("url")
                        val altText = payloadJson.optString("text")

                        context.shareTo(app, mediaUrl, postId, altText)
                    } catch (e: Throwable) {
                        AppLogger.logThrowable(Log.ERROR, e)
                    }
                    else -> {
                        try {
                            // Any other value is tried as a BottomTab name. A failure leaves
                            // unknownTab null.
                            unknownTab = BottomTab.valueOf(goValue.toUpperCaseUs())
                        } catch (e: Throwable) {
                            AppLogger.logDebug(e)
                        }

                        // A tab is used only when its cond exists and returns true. Otherwise the
                        // app is reopened instead.
                        if (unknownTab != null && unknownTab.cond?.invoke() == true) {
                            AppLogger.logInfo("Push notification REDIRECT to $unknownTab")
                            RedirectTarget.TAB.redirect(context, unknownTab.name)
                        } else {
                            AppLogger.logWarning("Push notification REDIRECT FAILED, UNSUPPORTED DEEP LINK $goValue, reopening app")
                            context.intentFor<AppReopenActivity>("ACTIVITIES_ABOUT_TO_CLOSE" to notificationIdHashCode)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .also {
                                    context.startActivity(it)
                                }
                        }
                    }
                }
            } else {
                AppLogger.logWarning("Push notification REDIRECT FAILED, NO DEEP LINK, reopening app")
                context.intentFor<AppReopenActivity>("ACTIVITIES_ABOUT_TO_CLOSE" to notificationIdHashCode)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .also {
                        context.startActivity(it)
                    }
            }
        }

        /**
         * @return True if the notification was handled here and should not be displayed.
         */
        fun handleNotificationReceived(
            context: Context,
            title: String?,
            body: String?,
            payloadJson: JSONObject?,
            notificationIdHashCode: Int
        ): Boolean {
            AppLogger.logInfo("Push notification received with payload data: $payloadJson")

            var handled = false

            payloadJson?.optStringOrNull("campaign")?.let {
                Analytics.logSimpleEvent("Pushed $it")
            }

            // The toast appears only while cachedPrimaryColor is positive, and onCreate resets
            // that value to 0.
            if (cachedPrimaryColor > 0) context.runOnUiThread {
                if (title != null || body != null)
                    toast((if (title != null) "$title\n" else "") + (body ?: ""))
            }

            // The badge update runs only while cachedAccentColor is positive, and onCreate resets
            // that value to 0.
            if (cachedAccentColor > 0) context.runOnUiThread {
                updateBadgeCount(payloadJson)
            }

            if (payloadJson != null) {
                when (payloadJson.optString("go")) {
                    "account_hold" -> {
                        // Writes go to the preferences scoped to the payload's user_id. The order
                        // ID is added to a set, so repeats are ignored. handled stays false, so
                        // the notification is still shown.
                        val scopedPrefs = PreferencesManager.INSTANCE.openPreferences(context, payloadJson.getString("user_id"), false)

                        Analytics.logSimpleEvent("Account hold detected")

                        scopedPrefs.putStringSet(
                            "prefsKeyAccountHoldOrderIds",
                            scopedPrefs.getStringSet("prefsKeyAccountHoldOrderIds") + payloadJson.getString("order_id")
                        )

                        val subscriptionId = payloadJson.getString("subscription_id")
                        scopedPrefs.putString("prefsKeyPendingAccountHoldProduct", subscriptionId)
                    }
                    "addon" -> {
                        // When offline, handled stays false and the notification is displayed
                        // instead of converting.
                        if (context.isOfflineWithToast) {
                            AppLogger.logWarning("Push notification prevented from executing file conversion action, device has no connection")
                        } else {
                            AppLogger.logInfo("Push notification executing file conversion action")
                            val fileUrl = payloadJson.getString("download_url")
                            context.handleConversion(fileUrl.toFileUrl())
                            handled = true
                        }
                    }
                    "pdf" -> {
                        val actionPerformed = payloadJson.optString("action_performed")
                        AppLogger.logInfo("Push notification executing PDF action $actionPerformed for project ${payloadJson.optString("project_id")}")

                        // A "parsed" action clears the cache before the import status is checked.
                        if (actionPerformed == "parsed")
                            context.clearCache()

                        val pdfPrefs = prefs
                        var pdfImportStatus: PdfImportStatus? = null

                        try {
                            pdfPrefs.getString("prefsKeyPdfImportStatus", null)?.let {
                                // The value "{}" counts as no status. Parse failures are logged
                                // and also count as no status, which leaves handled false.
                                if (it != "{}")
                                    pdfImportStatus = fromJson(it, OfferTypeToken())
                            }
                        } catch (e: Throwable) {
                            AppLogger.logThrowable(Log.ERROR, e)
                        }

                        val importStatus = pdfImportStatus

                        handled = if (importStatus != null)
                            context.handleImportStatus(importStatus, payloadJson.optString("project_id"), actionPerformed, notificationIdHashCode)
                        else
                            false

                        // The redirect runs for every action except "parsed", even when the
                        // notification was already handled.
                        if (actionPerformed != "parsed")
                            RedirectTarget.PDF.redirect(context, payloadJson.optString("project_id"), actionPerformed)
                    }
                }
            }

            return handled
        }

        /**
         * The badge changes only for signed-in users when "bdg" is present. getInt throws if bdg
         * is not numeric.
         */
        fun updateBadgeCount(payloadJson: JSONObject?) {
            if (payloadJson != null && payloadJson.has("bdg") && isSignedIn) {
                badgeCount = payloadJson.getInt("bdg")
                Event("cmdNewNotifications").post(0L)
            }
        }
    }

    /**
     * Compared with userIdValue when the push subscription changes, so any mismatch takes the
     * cancel path.
     */
    private var userId: String = ""

    override val pushUserId: String get() = userId

    override fun setExternalUserId(it: String) {
        userId = it
        OneSignal.setExternalUserId(it)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Must run after super.attachBaseContext, so that classes in the secondary dex files can
        // load on platforms without native multidex.
        MultiDex.install(this)
    }

    override fun notificationOpened(openedResult: OSNotificationOpenResult?) {
        openedResult?.notification?.payload?.let { notification ->
            AppLogger.logVerbose("notification tapped: ${notification.notificationID}")

            // Opened notifications are handled on the UI thread with a notification hash of 0.
            runOnUiThread {
                handleNotificationOpened(this, notification.additionalData, 0)
            }
        }
    }

    override fun notificationReceived(receivedNotification: OSNotification?) {
        val context: Context = this

        receivedNotification?.payload?.let { notification ->
            AppLogger.logVerbose("notification received: ${notification.notificationID}")

            // Replace placeholder IDs with a random one
            val androidNotificationId = if (receivedNotification.androidNotificationId in -1..0)
                SecureRandom().nextInt()
            else
                receivedNotification.androidNotificationId

            // The same ID goes to the handler and onto the copy, so both refer to one
            // notification.
            context.runOnUiThread {
                // If the notification was handled, null is passed back so nothing is displayed.
                // Otherwise a copy carrying the new ID is passed.
                val updatedNotification: OSNotification? = if (handleNotificationReceived(this, notification.title, notification.body, notification.additionalData, androidNotificationId))
                    null
                else
                    OSNotification(receivedNotification.toJSONObject()).apply {
                        this.androidNotificationId = androidNotificationId
                    }

                // OneSignal 3 shows the notification before this handler runs, so a handled one is
                // taken down again.
                if (updatedNotification == null)
                    OneSignal.cancelNotification(receivedNotification.androidNotificationId)
            }
        }
    }

    /**
     * Wraps contexts for Lokalise translations and resets cached resources on them via reflection.
     */
    class LokaliseContextHelper : Config.ContextModifier {
        /**
         * Each field is looked up once by reflection and then reused on later calls.
         */
        var lokaliseResourcesField: Field? = null
        var themeResourcesField: Field? = null
        var activityResourcesField: Field? = null

        override fun setupContext(c: Context) {
            // The casts below assume c is an AppCompatActivity whose base context is a
            // ContextWrapper. Any other context throws ClassCastException.
            val baseContext = (c as ContextWrapper).baseContext

            (baseContext as? LokaliseContextWrapper)?.let { wrapper ->
                if (lokaliseResourcesField == null)
                    lokaliseResourcesField = LokaliseContextWrapper::class.java.getDeclaredField("mResources").apply { isAccessible = true }

                // Clearing mResources forces each layer to rebuild its Resources on the next
                // access, so current translations are picked up.
                lokaliseResourcesField!!.set(wrapper, null)
            }

            val context = c as ContextThemeWrapper

            if (themeResourcesField == null)
                themeResourcesField = ContextThemeWrapper::class.java.getDeclaredField("mResources").apply { isAccessible = true }

            themeResourcesField!!.set(context, null)

            val appCompatActivity = c as AppCompatActivity

            if (activityResourcesField == null)
                activityResourcesField = AppCompatActivity::class.java.getDeclaredField("mResources").apply { isAccessible = true }

            activityResourcesField!!.set(appCompatActivity, null)
        }

        override fun createContext(c: Context, encrypted: Boolean): Context {
            // If wrapping throws, the error is logged and the plain context is used without
            // translations.
            return try {
                LokaliseContextWrapper.wrap(c)
            } catch (e: Throwable) {
                AppLogger.logError(e)
                c
            }
        }

        override fun unwrapContext(c: Context): Context {
            // A context whose resources already match the current vector-compat mode is returned
            // as is. Anything else is wrapped.
            return if (if (LokaliseSDK.getVectorCompatMode())
                    c.resources is LokaliseResourcesVectorCompat
                else
                    c.resources is LokaliseResources
            ) {
                c
            } else {
                createContext(c, false)
            }
        }
    }

    /**
     * Only logs. Failures and revision changes never interrupt the app.
     */
    class TranslationCallback : APICallback<Any>(), LokaliseCallback {
        override fun onFail(call: APIRequest?, errorResponse: HTTPResponse?, responseCode: Int) {
            errorResponse?.let {
                AppLogger.logWarning("Lokalise ${it.responseStatusCode}: ${it.responseText}")
            }
        }

        override fun onTranslationsUpdated(oldRevision: Long, newRevision: Long) {
            AppLogger.logInfo("Lokalise updated from $oldRevision to $newRevision")
        }
    }

    /**
     * Max ages live in each key's paginationData instead of in preferences.
     */
    class RecyclerStrategy : Config.PrefsStore {
        override fun getLong(key: String): Long = key.getPaginationData().lastUpdate

        override fun putLong(key: String, value: Long) {
            key.getPaginationData().lastUpdate = value
        }

        override fun registerRecycler(r: Recycler<*>) {
            // The check runs 10 ms after registration instead of at once.
            runAfterDelay(10L) {
                unregisterRecycler(r)
            }
        }

        override fun unregisterRecycler(recycler: Recycler<*>) {
            // Applies only to drawer screens. Bottom navigation is shown when the list is empty,
            // or when it is scrolled to the top and the item count is one more than the span count
            // (span 2 with 3 items). layoutManager must be set.
            if (recycler.fragment.let { it is ScreenFragment && it.showsDrawer } &&
                (recycler.isEmpty || (recycler.savedScrollPosition == 0 && recycler.spanCountOrDefault == recycler.layoutManager!!.itemCount - 1)))
                    Event("cmdShowBottomNavigation").post(0L)
        }

        override fun getSavedLong(key: String): Long = when {
            // Keys that start with the templates screen name use a three hour timeout, and all
            // others use the recycler default.
            key.startsWith(Screen.TEMPLATES.toDisplayName()) -> ServerUrls.threeHoursMillis
            else -> Recycler.DEFAULT_CACHE_TIMEOUT
        }
    }

    class DotsVisibilityStrategy : Config.ViewToggleListener {
        override fun setViewVisible(v: View, b: Boolean) {
            val dots = v as? AMDots

            if (dots != null) {
                // For AMDots, stop() runs in both cases and start() only when showing. Other views switch
                // between VISIBLE and GONE, and GONE also frees their layout space.
                if (b) {
                    dots.stop()
                    dots.start()
                } else {
                    dots.stop()
                }
            } else {
                v.visibility = if (b) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onEventMainThread(e: Event) {
        when (e.command) {
            "cmdRegisterPushSubscription" -> {
                // Empty data is passed as null.
                silentSignInAfterPushSubscription(if (!e.string.isNullOrEmpty()) e.string else null)
            }
            "cmdCancelPushRegistration" -> {
                OneSignal.removeSubscriptionObserver(this)
            }
        }
    }

    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges) {
        if (userId != userIdValue) {
            AppLogger.logInfo("Logged out or user changed, cancelling push subscription")

            OneSignal.removeSubscriptionObserver(this)
        } else {
            // The latch count is read under silentSignInLock. Any count above zero means a silent
            // sign-in is still pending.
            val pendingSignIns = synchronized(silentSignInLock) {
                silentSignInLatch.count
            }

            if (pendingSignIns > 0L) {
                AppLogger.logInfo("Silent sign in in progress, cancelling push subscription")

                OneSignal.removeSubscriptionObserver(this)
            } else if (stateChanges.to?.userId != null) {
                AppLogger.logInfo("Push subscription complete")

                OneSignal.removeSubscriptionObserver(this)

                silentSignInAfterPushSubscription(oneSignalId = stateChanges.to.userId)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The shared client gets a disk cache. Picasso gets its own client below.
        httpClient = httpClient.newBuilder()
            .cache(getDefaultCache(this))
            .build()

        // Picasso's pool keeps at most 5 idle connections, each for 10 seconds.
        val picassoClient: OkHttpClient = OkHttpClient.Builder()
            .cache(getDefaultPicassoCache(this))
            .connectionPool(ConnectionPool(5, 10L, TimeUnit.SECONDS))
            .addInterceptor(com.dorderio.app.network.BackendOverride)
            .build()

        // Booleans, Rects, RectFs and MarketplaceItems go through the custom deserializers for
        // every JSON read that uses this Gson.
        GsonBuilder()
            .enableComplexMapKeySerialization()
            .registerTypeAdapter(Boolean::class.java, IntBooleanDeserialization.INSTANCE)
            .registerTypeAdapter(Rect::class.java, RectDeserialization)
            .registerTypeAdapter(RectF::class.java, RectFDeserialization)
            .registerTypeAdapter(MarketplaceItem::class.java, LicenseableDeserialization.INSTANCE)
            .create().let { gson ->
                cachedAccentColor = 0
                // Both colors start at 0, which disables the toast and badge update in
                // handleNotificationReceived until something raises them.
                cachedPrimaryColor = 0
                useSystemTheme = DateFormat.is24HourFormat(this)
                // May be null. A generated ID replaces it further below.
                appName = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

                try {
                    // If the operator name cannot be read, the failure is logged and carrierName
                    // keeps its previous value.
                    val networkOperatorName = telephonyManager(this).networkOperatorName

                    if (!networkOperatorName.isNullOrEmpty())
                        carrierName = networkOperatorName
                } catch (e: Throwable) {
                    AppLogger.logThrowable(Log.ERROR, e)
                }

                libraryPackage = packageName
                externalDirectory = filesDir
                cacheDirectory = cacheDir

                if (resources != null) {
                    defaultResources = resources
                    textResources = resources
                }

                if (gson != null)
                    app.display.gson = gson

                Picasso.setSingletonInstance(
                    Picasso.Builder(this)
                        .addRequestHandler(ImageRequestHandler())
                        .downloader(OkHttp3Downloader(picassoClient))
                        .build()
                )
            }

        // Called again below, after the showcase preferences are scoped to the user.
        PreferencesManager.preloadTargets(this)

        // Fall back to a generated ID when the Android ID is unavailable
        if (appName == null)
            // The generated ID is saved so it stays the same on later launches, and a stored
            // non-empty value is reused.
            appName = defaultPreferences().getStringRes(R.string.key_generated_device_id, "").let {
                it.takeIf { it.isNotEmpty() } ?: "pseudo_id_${UUID.randomUUID()}".also { defaultPreferences().putStringRes(R.string.key_generated_device_id, it) }
            }

        registerActivityLifecycleCallbacks(SessionListener())
        PreferencesManager.scopePreferences("material_showcaseview_prefs", userIdValue)
        PreferencesManager.preloadTargets(this)
        // The context wrapper is set before LokaliseSDK.init, so contexts created afterwards get
        // wrapped.
        Config.contextWrapper = LokaliseContextHelper()

        LokaliseSDK.init(getString(R.string.lokalise_api_token), getString(R.string.lokalise_project_id), this)
        LokaliseSDK.setPreRelease(false)

        // The locale is forced only when a language code is stored.
        languageCode?.let { localeFor(it, countryCode) }?.let { locale ->
            LokaliseSDK.setLocale(locale.language, locale.country)
        }

        updateResources(this)
        APIController.instance.setGlobalCallback(TranslationCallback())
        LokaliseSDK.addCallback(TranslationCallback())
        LokaliseSDK.updateTranslations()

        // The theme is stored as a string, and the "-1" default is MODE_NIGHT_FOLLOW_SYSTEM. A
        // non-numeric value throws NumberFormatException.
        var dayNightPolicy = defaultPreferences().getStringRes(R.string.prefsKeyTheme, "-1").toInt()

        // The stored AUTO_TIME mode is rewritten to follow-system and saved, so the conversion
        // happens once.
        if (dayNightPolicy == AppCompatDelegate.MODE_NIGHT_AUTO_TIME) {
            dayNightPolicy = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM

            defaultPreferences().putStringRes(R.string.prefsKeyTheme, "$dayNightPolicy")
        } else if (dayNightPolicy != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            try {
                // When a fixed mode is forced, a WebView is created before setDefaultNightMode. A
                // failure is only logged as a warning.
                WebView(this)
            } catch (e: Throwable) {
                AppLogger.logThrowable(Log.WARN, e)
            }
        }

        AppCompatDelegate.setDefaultNightMode(dayNightPolicy)

        Config.listeners = Screen.values().toList().toTypedArray()
        Config.sessionListeners = DrawerItem.values().toList().toTypedArray()

        if (isVideoFlavor)
            Config.accentColor = R.drawable.progress_video_editor

        Config.startedCount = R.attr.colorQuaternary
        Config.showcasePrefsModifier = { userIdValue }
        Config.toolbarColor = activeCompany?.highlightColor

        AppLogger.fontDefault = R.font.nunito
        AppLogger.fontItalic = R.font.nunito_italic
        AppLogger.fontBold = R.font.nunito_bold
        AppLogger.fontBoldItalic = R.font.nunito_bold_italic
        AppLogger.buttonFont = R.font.nunito_semibold
        AppLogger.dialogTitleFont = R.font.nunito_semibold
        AppLogger.titleFont = 0
        AppLogger.summaryFont = 0
        AppLogger.capsSummaryFont = 0
        // Replaces the Typeface static fields, so views that use system typefaces get Nunito.
        AppLogger.setTypefaceField("SERIF", R.font.nunito, this)
        AppLogger.setTypefaceField("DEFAULT", R.font.nunito, this)
        AppLogger.setTypefaceField("SANS_SERIF", R.font.nunito_bold, this)
        AppLogger.setTypefaceField("DEFAULT_BOLD", R.font.nunito_bold, this)

        loadInitialData()

        try {
            val fileLogger = Logger.getLogger(Dorderio::class.java.name)
            // Each file holds up to 512 KiB (524,288 bytes), with 2 rotating files opened in
            // append mode, so about 1 MiB on disk. Parent handlers are disabled so these records
            // go to the file handler only.
            val fh = FileHandler(feedbackLogPath(this), 1024 * 512, 2, true)
            fh.formatter = LogFormatter()
            fileLogger.addHandler(fh)
            fileLogger.useParentHandlers = false
            logger = fileLogger
        } catch (e: Throwable) {
            AppLogger.logThrowable(Log.ERROR, e)
        }

        CrashReporter.initialize(this, true)

        Analytics.init(this)

        // "LDU" is passed as the Facebook SDK's data processing option.
        FacebookSdk.setDataProcessingOptions(arrayOf("LDU"))

        // Errors go to the crash reporter and analytics
        LoggerRegistry.registerLogger({ msg ->
            CrashReporter.log(msg)
            Analytics.logDebug(msg, "#AA0000")
        }, { e ->
            CrashReporter.recordException(e)
            Analytics.logDebug("${AppLogger.localizedMessage(e)} ### ${AppLogger.stackTraceString(e)}", "#AA0000")
        }, { msg, e ->
            CrashReporter.recordException(Exception(msg, e))
            Analytics.logDebug("$msg ### ${AppLogger.localizedMessage(e)} ### ${AppLogger.stackTraceString(e)}", "#AA0000")
        }, Log.ERROR, Log.ASSERT)

        // Warnings go to analytics
        LoggerRegistry.registerLogger({ msg ->
            Analytics.logDebug(msg, "#FFC300")
        }, { e ->
            Analytics.logDebug("${AppLogger.localizedMessage(e)} ### ${AppLogger.stackTraceString(e)}", "#FFC300")
        }, { msg, e ->
            Analytics.logDebug("$msg ### ${AppLogger.localizedMessage(e)} ### ${AppLogger.stackTraceString(e)}", "#FFC300")
        }, Log.WARN)

        // Info goes to analytics without a color
        LoggerRegistry.registerLogger({ msg ->
            Analytics.logDebug(msg, null)
        }, { e ->
            Analytics.logDebug("${AppLogger.localizedMessage(e)} ### ${AppLogger.stackTraceString(e).formatStackTrace()}", null)
        }, { msg, e ->
            Analytics.logDebug("$msg ### ${AppLogger.localizedMessage(e)} ### ${AppLogger.stackTraceString(e).formatStackTrace()}", null)
        }, Log.INFO)

        // Legacy preferences are ported first, then the two discount keys are removed.
        portLegacyPreferences()
        prefs.openEditor()
            .remove("prefsKeyOfferingDiscount")
            .remove("prefsKeyBlockShowingDiscount")
            .commit()

        File(externalDirectory, "business_categories.json").delete()

        OneSignal.getCurrentOrNewInitBuilder()
            .unsubscribeWhenNotificationsAreDisabled(true)
            .disableGmsMissingPrompt(true)

        // The app id comes from resources; this class handles opened and received notifications,
        // and notifications opened before start are handed on by init.
        OneSignal.init(this, null, getString(R.string.onesignal_app_id), this, this)

        OneSignal.setLocationShared(false)

        // The credentials are kept when a user is signed in or the app is in offline mode.
        clearSession(isNotLoggedIn || isOfflineMode)
        initZendesk(true)

        registerActivityLifecycleCallbacks(LokaliseContextHelperCallbacks())
        Config.fragmentCallbacks = KFragmentListener()
        Config.activityCallbacks = com.dorderio.app.utilities.SessionListener()
        Config.prefsStore = RecyclerStrategy()
        Config.viewCallbacks = DotsVisibilityStrategy()

        registerEventBus()

        // filesDir is captured on the main thread before the background cleanup uses it.
        val ourFilesDir = filesDir

        // Shared and cached files are deleted in the background, so start-up does not wait on disk
        // I/O.
        doAsyncLogged {
            File(ourFilesDir, "shared_images").deleteRecursively()
            VideoProvider.deleteSharedFiles(null)
            ImageProvider.deleteSharedFiles(null)
            VideoProvider.deleteCachedFiles(null)
            AudioProvider.deleteSharedFiles(null)
        }
    }
}
