/*
 * Logs the result of a ping to the configured webrand URL and saves the time of retryable results.
 * Unlike the internal and external handlers, it sets no success flag and calls no callback.
 */
package com.dorderio.app.utilities

import app.core.AppLogger
import app.dialogs.Hosts as ServerUrls
import app.display.getDefaultPreferences
import app.display.putLong2
import com.dorderio.app.network.formatAsPreHtml
import com.dorderio.core.util.StringBuilders
import app.network.NetworkResult

internal object PingLogger : (NetworkResult<Any>) -> Unit {
    override fun invoke(result: NetworkResult<Any>) {
        StringBuilders.E(StringBuilder().append(AppLogger.stripHttpScheme(ServerUrls.webrandUrl)).append(" ping ").append(result.status).append(": "), if (result.status == 200) "success" else result.result.formatAsPreHtml())
        if (result.retryable) getDefaultPreferences().putLong2("prefsKeyLastWeBrandTimeout", System.currentTimeMillis())
    }
}
