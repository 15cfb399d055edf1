package com.dorderio.app.utilities

import android.content.Context
import app.callbacks2.SessionTracker

/** Keeps when the session started and ended, for the next start to tell how long the app was away. */
fun updateSessionState(context: Context) {
    currentUserPrefs.edit()
        .putLong("prefsKeySessionStart", SessionTracker.INSTANCE.sessionStart)
        .putLong("prefsKeySessionEnd", SessionTracker.INSTANCE.sessionEnd)
        .apply()
}
