/*
 * Handles the result of a ping to an external URL. It logs the URL without its scheme, then the
 * status and either "success" or the formatted body. It records the time of retryable results and
 * reports success through a shared flag and an optional callback.
 */
package com.dorderio.app.utilities

import app.core.AppLogger
import app.display.getDefaultPreferences
import app.display.putLong2
import com.dorderio.app.network.formatAsPreHtml
import com.dorderio.core.util.StringBuilders
import kotlin.jvm.internal.Ref
import app.network.NetworkResult

internal class ExternalPingResult(
    private val externalPingUrl: String,
    private val success: Ref.BooleanRef,
    private val callback: ((Boolean) -> Unit)?
) : (NetworkResult<Any>) -> Unit {
    override fun invoke(result: NetworkResult<Any>) {
        StringBuilders.E(StringBuilder().append(AppLogger.stripHttpScheme(externalPingUrl)).append(" ping ").append(result.status).append(": "), if (result.status == 200) "success" else result.result.formatAsPreHtml())
        // Saves the current time whenever the result is retryable, whatever its status.
        if (result.retryable) getDefaultPreferences().putLong2("prefsKeyLastExternalTimeout", System.currentTimeMillis())
        // Any status below 300 counts as success; for example, 204 gives true and 404 gives false.
        success.element = result.status < 300
        callback?.invoke(success.element)
    }
}
