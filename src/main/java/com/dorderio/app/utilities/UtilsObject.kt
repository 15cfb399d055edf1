package com.dorderio.app.utilities

import android.text.Spanned
import androidx.core.text.HtmlCompat
import app.core.logThrowable

/** Logging and text helpers of the sign-in flow. */
object Utils {
    @JvmStatic
    fun logException(priority: Int, t: Throwable?) = logThrowable(priority, t)

    @JvmStatic
    fun reportException(t: Throwable?) = app.core.reportException(t)

    @JvmStatic
    fun logMessage(message: String) = app.core.logMessage(android.util.Log.INFO, message)

    @JvmStatic
    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

    /** Whether [url] starts with a scheme such as "https://". */
    @JvmStatic
    fun hasScheme(url: String): Boolean = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(url)

    /** The password as the backend keeps it, see [hashPassword]. */
    @JvmStatic
    fun digest(password: String): String = hashPassword(password)
}
