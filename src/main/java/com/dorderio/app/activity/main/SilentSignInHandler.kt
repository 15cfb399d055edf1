/*
 * Handles the result of a silent sign-in. On success it logs, calls initialize_user_credentials in
 * the editor web view, and reports true to completion only after a 3000 ms delay. On failure it
 * logs a warning and reports false at once.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import app.util.BridgeUtils
import com.dorderio.core.base.runAfterDelay
import com.dorderio.invitations.R
import app.core.AppLogger

class SilentSignInHandler(private val activity: DesignEditorActivity, private val completion: ((Boolean) -> Unit)) : (Boolean) -> Unit {
    override fun invoke(signedIn: Boolean) {
        if (signedIn) {
            AppLogger.logInfo("Editor silent sign in success")
            val a = activity
            val wv: WebView = a.findViewById(R.id.webView)
            BridgeUtils.callEditor(wv, "initialize_user_credentials")
            runAfterDelay(3000L, SignInSuccessDelayHandler(completion))
        } else {
            AppLogger.logWarning("Editor silent sign in failed")
            completion(false)
        }
    }
}
