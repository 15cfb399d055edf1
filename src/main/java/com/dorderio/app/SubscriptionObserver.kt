/*
 * Registers the device's push tokens with the server by replaying a login request, while the
 * preferences flag prefsKeyPushRegistered exists and is false. The work runs in stages. With no
 * Firebase token, it asks Firebase for one and hands the result to a token listener built on this
 * observer. With neither token yet, it subscribes to OneSignal changes and waits. Otherwise it
 * posts the tokens together with whatever stored credentials exist. The flag is set to true only
 * once both tokens were sent and the server answered 200, so partial registrations are retried
 * later.
 */
package com.dorderio.app

import android.content.Context
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.silentSignInLatch
import com.dorderio.app.network.silentSignInLock
import com.dorderio.app.utilities.buildRequestJson
import com.dorderio.app.utilities.getCurrentUserId
import com.dorderio.app.utilities.getFirebaseToken
import com.dorderio.app.utilities.getHashedPassword
import com.dorderio.app.utilities.getOneSignalPlayerId
import com.dorderio.app.utilities.jsonToRequestBody
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import app.core.AppLogger
import app.display.getBoolean
import app.display.getDefaultPreferences
import app.display.getString
import app.display.putBoolean
import app.dialogs.Hosts as ServerUrls
import app.dialogs.SubscriptionTokenListener

interface SubscriptionObserver : OSSubscriptionObserver {
    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges)

    val pushUserId: String?
    fun setExternalUserId(it: String)

    @Suppress("unused")
    fun onEventMainThread(event: Event)

    /**
     * Both defaults are read at call time, so callers that pass nothing get the currently stored
     * tokens.
     */
    fun silentSignInAfterPushSubscription(firebaseToken: String? = getFirebaseToken(), oneSignalId: String? = getOneSignalPlayerId()) {
        var proceed = true

        when {
            // A missing key counts like true, so registration only runs once something has stored
            // the flag as false; every other case drops the OneSignal observer.
            getDefaultPreferences().contains("prefsKeyPushRegistered") && !getDefaultPreferences().getBoolean("prefsKeyPushRegistered") -> {
                if (firebaseToken == null) {
                    AppLogger.logInfo("Fetch Firebase token and register on server")
                    FirebaseMessaging.getInstance().token.addOnCompleteListener(SubscriptionTokenListener(this))
                } else {
                    AppLogger.logInfo("Wait for push subscription and register on server")
                    // The external id is set before the comparison below, so a mismatch means the
                    // logged-in user changed or signed out between these calls.
                    setExternalUserId(getCurrentUserId())

                    if (pushUserId != getCurrentUserId()) {
                        AppLogger.logInfo("Logged out or user changed, cancelling push subscription")
                    } else if (synchronized(silentSignInLock) { silentSignInLatch.count } > 0) {
                        AppLogger.logInfo("Silent sign in in progress, cancelling push subscription")
                        OneSignal.removeSubscriptionObserver(this)
                    } else {
                        // Firebase token is non-null here but may be empty; with no OneSignal id
                        // either, there is nothing to register yet.
                        if (oneSignalId == null && firebaseToken.isEmpty()) {
                            AppLogger.logInfo("Waiting for push subscription")
                            OneSignal.addSubscriptionObserver(this)
                        } else {
                            AppLogger.logInfo("Registering push subscription")

                            val googleToken = getDefaultPreferences().getString("userProfileKeyGoogleToken")
                            val facebookToken = getDefaultPreferences().getString("userProfileKeyFacebookToken")
                            val id = getDefaultPreferences().getString("auth_id")
                            val email = getDefaultPreferences().getString("user_email")
                            val password = getHashedPassword()

                            val json = buildRequestJson()
                            if (oneSignalId != null)
                                json.put("onesignal", oneSignalId)
                            if (firebaseToken.isNotEmpty())
                                json.put("push_token",  firebaseToken)

                            // Credentials are picked in a fixed order: Google token first, then
                            // Facebook token, then the hashed password, and only one set is sent.
                            when {
                                googleToken.isNotEmpty() -> {
                                    json.put("auth_type", "google")
                                    json.put("auth_token", googleToken)

                                    if (id.isNotEmpty())
                                        json.put("auth_id", id)
                                    if (email.isNotEmpty())
                                        json.put("email", email)
                                }
                                facebookToken.isNotEmpty() -> {
                                    json.put("auth_type", "facebook")
                                    json.put("auth_token", facebookToken)

                                    if (id.isNotEmpty())
                                        json.put("auth_id", id)
                                    if (email.isNotEmpty())
                                        json.put("email", email)
                                }
                                // This branch sends no auth_type and always includes the email
                                // key, even if the stored email is empty.
                                password.isNotEmpty() -> json.put("email", email).put("password", password)
                                else -> {
                                    // Without credentials no request is made, but the OneSignal
                                    // wait below still runs when its id is missing.
                                    AppLogger.logError(Exception("User has no authentication data"))
                                    proceed = false
                                }
                            }

                            if (proceed) {
                                // The observer is passed as a Context only when it is one;
                                // otherwise the request gets null.
                                FirestarterK(this as? Context, "business/users/login", json.jsonToRequestBody(), ServerUrls.apiBaseUrl, true) {
                                    when {
                                        // Rechecked in the response, because the user may have
                                        // changed while the request was in flight.
                                        pushUserId != getCurrentUserId() -> {
                                            AppLogger.logInfo("Logged out or user changed, cancelling push subscription")
                                        }
                                        it.result == null || it.status != 200 -> {
                                            AppLogger.logWarning("Failed to register push subscription, ${it.status}")
                                        }
                                        // A 200 with one token still missing leaves the flag
                                        // false, so a later call sends the request again with both
                                        // tokens.
                                        oneSignalId == null || firebaseToken.isEmpty() -> {
                                            when {
                                                oneSignalId == null -> AppLogger.logWarning("Successfully registered push subscription! But OneSignal token still missing")
                                                else -> AppLogger.logWarning("Successfully registered push subscription! But Firebase token still missing")
                                            }
                                        }
                                        else -> {
                                            AppLogger.logInfo("Successfully registered push subscription!")
                                            getDefaultPreferences().putBoolean("prefsKeyPushRegistered", true)
                                        }
                                    }
                                }
                            }

                            // Runs after the request is queued, so a OneSignal id that arrives
                            // later triggers another registration through the observer callback.
                            if (oneSignalId == null) {
                                AppLogger.logInfo("Waiting for push subscription")
                                OneSignal.addSubscriptionObserver(this)
                            }
                        }
                    }
                }
            }
            else -> OneSignal.removeSubscriptionObserver(this)
        }

    }
}
