package com.dorderio.app.network

import android.content.Context
import app.core.logInfo
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.setCookies

/**
 * Brings the web views' session cookies in line with the signed-in user, for example when the app
 * comes back to the foreground.
 */
fun syncSession(context: Context, reason: String) {
    logInfo("Syncing session for ${context.javaClass.simpleName}: $reason")
    if (isSignedIn())
        setCookies()
}
