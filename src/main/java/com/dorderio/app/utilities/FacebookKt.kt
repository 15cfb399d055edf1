/*
 * Wraps Facebook SDK login and token handling for activities and fragments. Permission requests go
 * through ensureFbReadPermissions, which calls back at once when the current token is unexpired
 * and already grants every requested permission. If the token has expired, it refreshes it and
 * retries; otherwise it registers a login callback on the shared LoginManager and runs the
 * supplied login lambda. Login results reach the SDK only through forwardActivityResult, and the
 * callback is removed with unregisterFbCallback.
 */
@file:JvmName("FacebookKt")

package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.fragment.app.Fragment
import com.dorderio.app.utilities.SignInLock
import app.callbacks2.FacebookLoginCallback
import app.callbacks2.TokenRefreshCallback
import com.dorderio.core.util.iToast
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import app.core.logError
import app.core.log
import org.json.JSONObject

/**
 * Runs the login flow on [this] if necessary to obtain all the [permissions] from Facebook with reading access, and then
 * carries out [callback] on the obtained permissions, or null if permissions were not obtained or obtaining them failed.
 */
fun Fragment.performWithFbReadPermissionsFromFragment(
    callbacks: CallbackManager,
    permissions: Collection<String>,
    callback: (permissions: Collection<String>?) -> Unit
) =
    activity?.ensureFbReadPermissions(callbacks, permissions, callback) {
        // If the fragment has no activity, nothing runs and callback is never called; otherwise
        // the login starts from the fragment itself.
        LoginManager.getInstance().logInWithReadPermissions(this@performWithFbReadPermissionsFromFragment, permissions)
    }

/**
 * Runs the login flow on [this] if necessary to obtain all the [permissions] from Facebook with reading access, and then
 * carries out [callback] on the obtained permissions, or null if permissions were not obtained.
 */
fun Activity.performWithFbReadPermissionsFromActivity(
    callbacks: CallbackManager,
    permissions: Collection<String>,
    callback: (permissions: Collection<String>?) -> Unit
) =
    ensureFbReadPermissions(callbacks, permissions, callback) {
        LoginManager.getInstance().logInWithReadPermissions(this@performWithFbReadPermissionsFromActivity, permissions)
    }

/**
 * Decides between answering at once, refreshing an expired token, or starting [login], and always
 * ends by calling [callback] with the granted permissions or null.
 */
fun Activity.ensureFbReadPermissions(
    callbacks: CallbackManager,
    permissions: Collection<String>,
    callback: (permissions: Collection<String>?) -> Unit,
    login: () -> Unit
) {
    try {
        // The current token is read again for each check, so every check sees the SDK's latest
        // token.
        val grantedPermissions = getCurrentToken()?.permissions?.filterNotNull()
        val isTokenValid = getCurrentToken()?.isExpired == false
        // With no token, grantedPermissions is null, so this is false and the flow falls through
        // to refresh or login.
        val hasPermissions = permissions.hasAllPermissions(grantedPermissions)

        if (isTokenValid && hasPermissions)
            callback(grantedPermissions)
        else if (getCurrentToken()?.isExpired == true) {
            // A successful refresh recurses, so a refreshed token that still lacks a permission
            // goes on to the login branch.
            AccessToken.refreshCurrentAccessTokenAsync(TokenRefreshCallback {
                if (it != null)
                    ensureFbReadPermissions(callbacks, permissions, callback, login)
                else {
                    iToastRes(R.string.can_not_sign_in)
                    callback(null)
                }
            })
        } else {
            // The registered callback receives the login result and passes it on to [callback].
            LoginManager.getInstance().registerCallback(callbacks, FacebookLoginCallback(callback, this) as com.facebook.FacebookCallback<com.facebook.login.LoginResult>)
            login()
        }
    } catch (e: Exception) {
        // Any failure, including from the SDK calls, is logged, toasted and reported as null.
        logError(e)
        toastCantProcessRequest()
        callback(null)
    }
}

/**
 * For example, requesting ["public_profile", "email"] with only ["email"] granted gives true; an
 * empty request gives true, and a null on either side gives false.
 */
fun Collection<String>?.hasAllPermissions(grantedPermissions: Collection<String>?): Boolean {
    if (this == null || grantedPermissions == null)
        return false

    return all {
        // "public_profile" is not checked
        it == "public_profile" || it in grantedPermissions
    }
}

/**
 * Returns the caught throwable instead of throwing it, or null on success or when there is no
 * manager.
 */
fun unregisterFbCallback(callbackManager: CallbackManager?): Throwable? =
    try {
        callbackManager?.let { LoginManager.getInstance().unregisterCallback(it) }
        null
    } catch (e: Throwable) {
        log(Log.WARN, e)
        e
    }

fun forwardActivityResult(callbackManager: CallbackManager?, requestCode: Int, resultCode: Int, data: Intent?): Throwable? =
    try {
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        null
    } catch (e: Throwable) {
        log(Log.WARN, e)
        e
    }

/**
 * Refreshes the token and waits for the result while holding SignInLock.lock, so concurrent
 * callers run one at a time.
 */
fun silentSignIn(): String? =
    synchronized(SignInLock.lock) {
        val done = arrayOf(false)
        var newToken: AccessToken? = null

        AccessToken.refreshCurrentAccessTokenAsync(TokenRefreshCallback {
            newToken = it
            done[0] = true
        })

        // Blocks the calling thread until the refresh has finished
        while (!done.first())
            // Polls every 100 ms; the flag is set only inside the refresh callback.
            Thread.sleep(100L)

        // Null when the refresh produced no token.
        newToken?.token
    }

fun getCurrentToken() = AccessToken.getCurrentAccessToken()

fun <R, C : MutableCollection<in R>> GraphResponse.mapResponseData(destination: C, transform: (JSONObject) -> R): C {
    // Each object in the response's "data" array is transformed and added to [destination], which
    // is returned so calls can be chained.
    jsonObject?.optJSONArray("data").mapJsonArrayTo(destination, transform)
    return destination
}

/**
 * Returns true when the response carried an error that was reported, false otherwise.
 */
fun handleGraphError(response: GraphResponse, activity: Activity?) =
    if (response.error != null) {
        val errorMessage =
            response.error?.errorUserMessage
                ?: response.error?.errorRecoveryMessage

        // A user-facing message means the error was expected and is logged as a warning; without
        // one it is logged as an error.
        log(if (errorMessage != null) Log.WARN else Log.ERROR, Exception("Facebook Graph API failed: ${response.rawResponse}"))

        if (errorMessage != null) {
            activity?.iToast(errorMessage)
        } else {
            activity.showRequestError()
        }

        true
    } else {
        false
    }

val currentToken: AccessToken?
    @JvmName("currentAccessToken") get() = getCurrentToken()

fun getAccessToken(): AccessToken? = getCurrentToken()

fun onFbActivityResult(callbackManager: CallbackManager?, requestCode: Int, resultCode: Int, data: Intent?) =
    forwardActivityResult(callbackManager, requestCode, resultCode, data)

fun unregisterCallbacks(callbackManager: CallbackManager?) = unregisterFbCallback(callbackManager)

/** Like [performWithFbReadPermissionsFromActivity], for permissions that publish. */
fun Activity.performWithFbPermissions(
    callbacks: CallbackManager,
    permissions: Collection<String>,
    callback: (permissions: Collection<String>?) -> Unit
) = ensureFbReadPermissions(callbacks, permissions, callback) {
    // Same permission check and refresh path as the read variant; only the login request asks for
    // publish permissions.
    LoginManager.getInstance().logInWithPublishPermissions(this, permissions)
}
