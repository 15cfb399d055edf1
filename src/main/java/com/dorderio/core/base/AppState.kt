package com.dorderio.core.base

import app.display.cachedPrimaryColor

/** The app's process-wide state. */
object AppState {
    /** Number of activities started and not stopped, as SessionListener counts them: 0 while the app is in the background. */
    @JvmStatic
    val startedActivities: Int
        get() = cachedPrimaryColor

    @JvmStatic
    val isInForeground: Boolean
        get() = startedActivities > 0
}

/** The app's colour theme. */
object AppTheme {
    /**
     * The primary colour a white-label or company theme sets for the app, 0 while the app's own
     * colours are used.
     */
    @JvmStatic
    var appColorPrimary: Int = 0
}
