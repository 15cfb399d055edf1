/*
 * Resets and rebuilds the signed-in state that the app shares with its WebViews and SDKs.
 * Top-level values derive the app name, flavour, product and micro-app once from the fixed
 * "dorderioInvt" string. `setCookies` pushes the current token, hash and locale as cookies to each
 * environment host. `logOut` is the central teardown: on a delayed run it logs the event, wipes
 * caches and preferences, calls `clearSession(false)` to drop cookies, cancels background services
 * and returns to the landing screen. `handleSessionExpired` triggers that teardown when a user id
 * remains but its token is gone.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.CookieManager
import app.callbacks2.Analytics
import app.callbacks2.SessionTracker
import app.core.AppLogger
import app.dialogs.Hosts as ServerUrls
import app.display.getActivity
import app.display.getDefaultPreferences
import app.display.getString
import com.dorderio.app.utilities.getUdid
import app.display.removePreference
import com.dorderio.app.LandingActivity
import com.dorderio.app.SignIn
import com.dorderio.app.activity.main.LicensePaymentActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.EditorSaveService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.core.base.Config
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.capitalizeFirst
import com.dorderio.core.util.getNormalizedLanguage
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.invitations.R
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.onesignal.OneSignal
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL

/**
 * Strips from the first capital letter on, so "dorderioInvt" gives "dorderio".
 */
val appName = "dorderioInvt".replace("[A-Z].*".toRegex(), "")
/**
 * The text after `appName` is lower-cased, so "Invt" becomes "invt". The "paid" legacy flavour
 * overrides that result.
 */
val flavour = if (isPdfLegacyFlavor()) {
    "paid"
} else {
    "dorderioInvt".substring(appName.length).toLowerCaseUs()
}

/**
 * The branches are checked in order, so a micro-app build is named "Dorderio" even when a PDF or
 * video check would also match.
 */
val product = if (hasMicroApp() || "dorderioInvt" == "dorderioPro")
    "Dorderio"
else if (isPdfFlavor())
    "PDF_Editor"
else if (isVideoFlavor())
    "Video_Editor"
else
    "dorderioInvt".capitalizeFirst()

/**
 * An enum `valueOf` throws `IllegalArgumentException` for a name with no matching constant. In
 * that case `microApp` is null rather than failing at load time.
 */
val microApp = try {
    MicroApp.valueOf(flavour.toUpperCaseUs())
} catch (e: IllegalArgumentException) {
    null
}

/**
 * This is the common identity payload for requests. The "flavour" key appears only when a flavour
 * exists, so an empty flavour leaves the key out instead of sending "".
 */
fun buildRequestJson(): JSONObject {
    return JSONObject()
        .put("platform", "android")
        .put("udid", getUdid())
        .put("app_name", appName)
        .apply {
            if (flavour.isNotEmpty())
                put("flavour", flavour)
        }
}

/**
 * Logs out the current user, clearing all session data and user credentials.
 *
 * @param flow The logout flow indicating the reason and UI handling for logging out. Defaults to [LogOutFlow.LOGIN_FAILURE].
 * @param fromDelete Passed on to [clearUserData].
 */
fun Context.logOut(flow: LogOutFlow = LogOutFlow.LOGIN_FAILURE, fromDelete: Boolean = false) {
    // The activity is resolved before the delay, so the later work uses the screen that requested
    // the logout.
    val activity = getActivity()

    runAfterDelay {
        Analytics.logEvent(
            "Log out",
            mapOf(
                "flow" to flow.toLowerCaseName(),
                "last_login_type" to when {
                    // The checks run in this order and the first non-empty credential wins. A user
                    // holding both a Google and a Facebook token is reported as "google".
                    getDefaultPreferences().getString("userProfileKeyGoogleToken").isNotEmpty() -> "google"
                    getDefaultPreferences().getString("userProfileKeyFacebookToken").isNotEmpty() -> "facebook"
                    getHashedPassword().isNotEmpty() -> "email"
                    else -> "none"
                }
            )
        )

        if (activity != null)
            // The callback is skipped when no activity could be found from this context.
            Config.activityCallbacks?.onActivityLeft(activity, this, fromUser = false)

        // Application data

        Cache.companies = null

        getDefaultPreferences().removePreference("prefsKeyCompaniesJsonString")

        Cache.reset(false)

        SessionTracker.sessionEvents = JSONArray()
        SessionTracker.sessionProperties.clear()

        com.dorderio.app.Dorderio.badgeCount = 0

        Config.toolbarColor = null

        LicensePaymentActivity.cart.clear()

        // Only the ACTIVE flow signs out of Google and Facebook. Other flows, such as login
        // failure, leave the provider sessions in place.
        if (flow == LogOutFlow.ACTIVE) {
            // Google account
            try {
                // A Google client with the app's OAuth client id is built only to call `signOut`.
                // Any failure here is logged and does not stop the rest of the logout.
                val client = GoogleSignIn.getClient(
                    this,
                    GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.oauth_client_id))
                        .requestEmail()
                        .build()
                )

                client.signOut()
            } catch (e: Throwable) {
                AppLogger.logThrowable(priority = Log.ERROR, th = e)
            }

            // Facebook account
            LoginManager.getInstance().logOut()
        }

        // Session

        clearSession(false)

        // User data

        clearUserData(this, fromDelete)

        // Background operations

        syncUserData(this, toCache = true)

        DownloadProjectService.delaySharing = false

        if (EditorSaveService.isRunning)
            // Clearing the data URI makes this intent carry only the "CANCEL" extra to the running
            // editor save.
            startServiceCompat(intentFor<EditorSaveService>("CANCEL" to true).setData(null))

        // Each service gets a cancel intent only if `NotificationService` lists it as running.
        // This way a logout does not start idle services just to cancel them.
        if (NotificationService.runningServices.contains(DownloadProjectService::class.java.name))
            startServiceCompat((intentFor<DownloadProjectService>("NotificationService:Internal:CANCEL_ALL" to true)))

        if (NotificationService.runningServices.contains(PdfExportService::class.java.name))
            startServiceCompat((intentFor<PdfExportService>("NotificationService:Internal:CANCEL_ALL" to true)))

        // The PDF conversion services exist only in some editions, so these checks are gated by
        // edition.
        if (isPdfOrDorderioNoApp()) {
            if (NotificationService.runningServices.contains(PdfConvertService::class.java.name))
                startServiceCompat((intentFor<PdfConvertService>("NotificationService:Internal:CANCEL_ALL" to true)))

            if (NotificationService.runningServices.contains(PdfMergeService::class.java.name))
                startServiceCompat((intentFor<PdfMergeService>("NotificationService:Internal:CANCEL_ALL" to true)))

            if (NotificationService.runningServices.contains(ConvertToPdfService::class.java.name))
                startServiceCompat((intentFor<ConvertToPdfService>("NotificationService:Internal:CANCEL_ALL" to true)))
        }

        if (isPdfOrDorderioEdition()) {
            if (NotificationService.runningServices.contains(PdfImportService::class.java.name))
                startServiceCompat((intentFor<PdfImportService>("NotificationService:Internal:CANCEL_ALL" to true)))
        }

        try {
            notificationManager.cancelAll()
        } catch (e: Throwable) {
            AppLogger.logThrowable(priority = Log.ERROR, th = e)
        }

        // Navigation

        setAppLocale(getSystemLocale())

        // A null activity is not a `SignIn`, so it also navigates. The flow is passed as its
        // ordinal, which means reordering `LogOutFlow` changes what `LandingActivity` receives.
        // `CLEAR_TASK` only takes effect together with `NEW_TASK`; the pair empties the back stack
        // so the user cannot return to signed-in screens.
        if (activity !is SignIn) {
            val intent = intentFor<LandingActivity>(
                "argLogOutFlow" to flow.ordinal,
                "argStartSession" to true
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }
}

/**
 * Clears session-related data when logging out, including cookies, user session state, and analytics tracking.
 *
 * @param preserveCredentials `true` to keep the WebView cookies.
 */
fun Context.clearSession(preserveCredentials: Boolean) {
    // The same flag decides three things: OneSignal consent, OneSignal subscription, and whether
    // cookies are kept. A logout (`false`) turns off push and removes cookies together.
    val appContext = applicationContext

    OneSignal.provideUserConsent(preserveCredentials)
    OneSignal.setSubscription(preserveCredentials)

    // With `onLogIn = false`, this re-applies the Crashlytics collection setting without the
    // previous-crash check.
    CrashReporter.initialize(appContext, onLogIn = false)

    Analytics.init(appContext)

    // Context has a userId of its own (the device user); the account id is meant.
    val userId = com.dorderio.app.utilities.userId
    CrashReporter.setUser(uid = userId)
    Analytics.setUserId(userId)

    if (!preserveCredentials) {
        try {
            // The store is flushed before `removeAllCookies`. Passing a null callback means the
            // removal is not awaited.
            CookieManager.getInstance().run {
                flush()
                setAcceptCookie(true)
                removeAllCookies(null)
            }
        } catch (e: Throwable) {
            AppLogger.logThrowable(priority = Log.ERROR, th = e)
        }
    }
}

fun setCookies() {
    AppLogger.logVerbose("setCookies called")

    // A local copy is read once, so every domain in the loop below gets the same flavour value.
    val flavour = flavour

    // "dorderio.com" is used only if BASE_HTTPS_URL fails to parse.
    val envDomains = mutableListOf("dorderio.com")

    // With a company flow and parseable URLs the list becomes three hosts, for example base,
    // weBrand and "editor." plus weBrand. If the weBrand URL is malformed, the base host is still
    // kept. Only `MalformedURLException` is tolerated; any other error is rethrown.
    try {
        envDomains[0] = URL(ServerUrls.BASE_HTTPS_URL).host

        if (isCompanyFlow) {
            URL(ServerUrls.webrandUrl).host.let { weBrandHost ->
                envDomains += weBrandHost
                envDomains += "editor.$weBrandHost"
            }
        }

        AppLogger.logInfo("Set cookies for environments: ${envDomains.joinToString()}")
    } catch (e: Throwable) {
        when (e) {
            is MalformedURLException -> AppLogger.logThrowable(
                priority = Log.INFO,
                th = e,
            )

            else -> throw e
        }
    }

    // Assign the cookies to every environment domain
    CookieManager.getInstance().run {
        flush()
        setAcceptCookie(true)
        // Each domain gets up to seven cookies. The flavour cookie is skipped when the flavour is
        // empty, which matches the rule in `buildRequestJson`.
        for (env in envDomains) {
            setCookie(env, "user_token=${userToken}")
            setCookie(env, "user_hash=${userHash}")
            setCookie(env, "app_name=${appName}")
            if (flavour.isNotEmpty())
                setCookie(env, "flavour=${flavour}")
            setCookie(env, "ver=4.7.2")
            setCookie(env, "mobile=android")
            setCookie(env, "locale=${getCurrentLocale().getNormalizedLanguage()}")
        }
    }
}

/** When the session is gone (a user id without a token), logs out so that the user signs in again; whether it did. */
fun handleSessionExpired(activity: android.app.Activity?): Boolean {
    // This returns false with no activity, with no user id (never signed in), or while a token is
    // still present. Only a user id without a token counts as expired.
    if (activity == null || userId.isEmpty() || userToken.isNotEmpty())
        return false
    activity.logOut(LogOutFlow.LOGIN_FAILURE)
    return true
}
