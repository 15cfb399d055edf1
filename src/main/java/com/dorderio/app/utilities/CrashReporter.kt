/*
 * Wraps a single lazily created Firebase Crashlytics instance. `initialize` must run before
 * anything else, because until then `log`, `recordException` and `setUser` do nothing
 * (`crashlytics` is null). `initialize` turns collection on or off from the build type, Play
 * services and region. On login it also checks for a crash in the previous run and queues a
 * feedback form.
 */
package com.dorderio.app.utilities

import android.content.Context
import app.callbacks2.Analytics
import app.core.AppLogger
import com.dorderio.app.utilities.isRestrictedRegion
import com.dorderio.core.util.getNormalizedLanguage
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OneSignal
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object CrashReporter {
    val seenMessages = mutableSetOf<String>()
    var crashlytics: FirebaseCrashlytics? = null

    fun initialize(ctx: Context, onLogIn: Boolean) {
        // This is always false in debug builds. So a debug build never enables collection, while a
        // release build with Play services always does, even in a restricted region.
        val playServicesExist = !isDebugBuild() && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS

        // Collection stays off only without Play services when in a debug build or a restricted region
        val shouldBeEnabled = playServicesExist || !(isDebugBuild() || isRestrictedRegion(ctx))

        if (crashlytics == null)
            crashlytics = FirebaseCrashlytics.getInstance()

        crashlytics!!.run {
            setCrashlyticsCollectionEnabled(shouldBeEnabled)

            // Unsent reports are processed only when collection is on.
            if (shouldBeEnabled)
                checkForUnsentReports()
        }

        if (onLogIn) {
            if (crashlytics!!.didCrashOnPreviousExecution()) {
                Analytics.logDebug("App start after crash", "red")

                ctx.iToastRes(R.string.something_went_terribly_wrong_please_open_the_app_and_help_us_help_you)

                // An existing pending `activityAction` is never overwritten. In that case the
                // crash feedback form is skipped and only a log line is recorded.
                if (com.dorderio.app.Dorderio.activityAction != null)
                    log("doOnLogin already used for something else - need to handle this")
                else com.dorderio.app.Dorderio.activityAction = {
                    it.showFeedbackFormAppendingData(Support.CRASH)
                }
            }
        }
    }

    fun log(message: String) {
        crashlytics?.log(message)
    }

    fun recordException(e: Throwable) {
        crashlytics?.recordException(e)
    }

    fun setUser(uid: String?) {
        try {
            // Stored language and country codes take precedence over the current locale, for
            // example "en_US".
            val locale = "${languageCode ?: getCurrentLocale().getNormalizedLanguage()}_${countryCode ?: getCurrentLocale().country}"
            // A null or empty uid is reported as "dummy". This replaces a user id that may have
            // been set earlier.
            crashlytics?.setUserId(uid.takeIf { !it.isNullOrEmpty() } ?: "dummy")
            crashlytics?.setCustomKey("locale", locale)

            AppLogger.logInfo("Crashlytics set uid: $uid, locale: $locale")
        } catch (e: Throwable) {
            // Failures are sent to Crashlytics itself instead of being thrown to the caller.
            CrashReporter.recordException(e)
        }
    }
}
