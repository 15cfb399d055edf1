package com.dorderio.core.util

import androidx.preference.PreferenceManager

object Timing {
    /** Milliseconds from the time stored under [key] in the default preferences to [now]. */
    @JvmStatic fun timeSince(key: String, now: Long) = now - PreferenceManager.getDefaultSharedPreferences(appContext).getLong(key, 0L)
}
