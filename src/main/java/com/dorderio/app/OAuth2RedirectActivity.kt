/*
 * Handles OAuth2 redirect URIs. If the state's prefix names another package signed like this app,
 * the URI is forwarded to that package. Otherwise, a "pdk" URI whose state equals the Pinterest
 * state token has its query string relayed to the server. On success, a `cmdOAuth2Authorized`
 * event is posted carrying the stored requester number. Any other URI logs an error, shows a toast
 * and finishes.
 */
package com.dorderio.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.iToast
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import com.dorderio.core.base.ApiConfig
import app.core.logInfo
import app.core.logMessage
import app.display.asString
import com.dorderio.core.util.int
import app.display.libraryPackage

class OAuth2RedirectActivity : ToolbarActivity(), ApiConfig {
    override val layoutId: Int
        get() = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = intent.data
        val url = data?.toString()

        if (data != null && url != null) {
            logInfo("Authorize: Redirect to $url")
            // Only URIs starting with "pdk" map to an app; any other URI ends in the error branch
            // unless it is forwarded.
            val app = if (url.startsWith("pdk")) App.PINTEREST else null
            val state = data.getQueryParameter("state")
            val token = app?.stateToken
            // This stored number is returned unchanged in the posted event.
            val requester = prefs.int("prefsKeyOAuth2Requester")

            // The state may start with the package name of the app that requested authorization
            val specificRedirectScheme = state?.substringBefore(':')

            // A prefix equal to this library's package, or one whose signatures differ, falls
            // through to the token check.
            if (specificRedirectScheme != null && specificRedirectScheme != libraryPackage
                && isSignedLikeThisApp(specificRedirectScheme)) {
                logInfo("Authorize: User opened wrong app, redirecting $data to $specificRedirectScheme")

                val intent = Intent(Intent.ACTION_VIEW, data).setPackage(specificRedirectScheme)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else if (app != null && state == token) {
                val code = data.getQueryParameter("code")

                // A redirect without a `code` parameter is treated as the user declining.
                if (code == null) {
                    logInfo("Authorize: User declined authorization")
                    finish()
                } else {
                    logInfo("Authorize: Authorization code received")

                    showProgress(R.string.processing)
                    // Dismissing the dialog, which always happens in the callback below, finishes
                    // the activity.
                    progressDialog?.setOnDismissListener {
                        finish()
                    }

                    FirestarterK<String>(this@OAuth2RedirectActivity,
                        "schedulepost/${app.toLowerCaseName()}${url.replaceBefore('?', "")}") {
                        // Both outcomes require the dialog to still be showing, so nothing further
                        // happens after the user has dismissed it.
                        if (it.status == 200 && isProgressShowing()) {
                            logInfo("Authorize: Authorization code redirected to server")
                            Event("cmdOAuth2Authorized", number = requester, data = app).post(100L)
                        } else if (isProgressShowing()) {
                            logMessage(Log.ERROR, "Authorize: Unable to redirect authorization code to server, ${it.status}, ${it.result}")
                            showRequestError()
                        }

                        dismissProgress()
                    }
                }
            } else {
                val specification = if (app == null) "Authorize: Unsupported URI $data"
                else "Authorize: State token was tampered with ($state != $token)"
                logMessage(Log.ERROR, specification)

                iToast(R.string.terrible_failure.asString() + "\n" + R.string.please_try_again_soon.asString())
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Any exception from the signature check counts as a mismatch, so the URI is not forwarded.
     */
    private fun isSignedLikeThisApp(otherPackage: String): Boolean = try {
        packageManager.checkSignatures(packageName, otherPackage) == PackageManager.SIGNATURE_MATCH
    } catch (_: Exception) {
        false
    }
}
