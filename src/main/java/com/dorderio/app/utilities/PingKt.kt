/*
 * Checks with HEAD requests whether a URL answers 200, either once or by polling every 2.5 seconds
 * until it does. Every request goes through openHeadConnection, which swaps the S3 host for a
 * configurable endpoint. isLinkAvailable records each status it reads in ResourceIdCache.idCache.
 * The multi-round pingForLinkThatIsGenerating reads that cache between rounds to decide whether to
 * keep trying. Background work runs in Anko doAsync blocks, and results come back through
 * uiThread, which skips the callback when the weakly held caller is gone.
 */
@file:JvmName("PingKt")

package com.dorderio.app.utilities

import android.content.Context
import android.os.SystemClock
import app.callbacks2.Analytics
import app.callbacks2.ResourceIdCache
import app.core.AppLogger
import com.dorderio.app.utilities.prefs
import com.dorderio.app.network.networkErrorCode
import com.dorderio.app.network.isNetworkErrorCode
import com.dorderio.app.network.recordEndpointTimeout
import org.jetbrains.anko.doAsync
import com.dorderio.invitations.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.math.max

fun pingForExistingLink(
    url: String,
    caller: Any,
    timeoutSeconds: Int = 45,
    action: String = "Ping",
    completion: (caller: Any, connection: HttpURLConnection?, statusCode: Int?) -> Boolean
) {
    caller.doAsync {
        val (connection, statusCode) = pingForExistingLinkSynchronously(url, timeoutSeconds, action)

        // uiThread returns false when the weakly held caller has been collected; completion then
        // never runs, so the connection is closed here instead.
        if (!uiThread {
            // Returning true hands the open connection to completion; returning false has it
            // closed on a background thread.
            val keepConnection = completion(it, connection, statusCode)

            if (!keepConnection)
                it.doAsync { if (connection != null) AppLogger.closeConnection(connection) }
        }) {
            if (connection != null) AppLogger.closeConnection(connection)
        }
    }
}

fun pingForExistingLinkSynchronously(url: String, timeoutSeconds: Int, action: String): Pair<HttpURLConnection?, Int?> {
    AppLogger.logInfo("pingForExistingLink ${url.toDisplayUrl()} START")

    var failureCode: Int? = null

    // Without a connection, the code reported on failure stands in for the response code
    return openHeadConnection(url, TimeUnit.SECONDS.toMillis(timeoutSeconds.toLong())) {
        // Only set when opening fails; the timeout passed above is in milliseconds, e.g. 45
        // seconds becomes a 45000 ms connect timeout.
        failureCode = it
    }.let { connection ->
        val responseCode = try {
            // Reading responseCode is what sends the HEAD request; a null connection yields null
            // without any request.
            connection?.responseCode
        } catch (e: IOException) {
            AppLogger.logException(e)
            connection?.let { AppLogger.closeConnection(it) }
            failureCode = e.networkErrorCode
            null
        }
        // A connection is returned only together with a real status, so a caller never receives
        // one closed in the catch above: a 404 gives (connection, 404), an IOException gives
        // (null, error code).
        Pair(if (responseCode == null) null else connection, responseCode ?: failureCode).also {
            val responseCode = it.second
            if (responseCode != HttpURLConnection.HTTP_OK)
                AppLogger.logInfo("$action failed for ${url.toDisplayUrl()}: $responseCode")
        }
    }
}

/**
 * Polls [url] with HEAD requests every 2.5 seconds for up to [timeoutSeconds]. Returns null if [keepPinging] cancelled it.
 */
fun <T : Any> AnkoAsyncContext<T>.pingForLinkThatIsGeneratingOnce(
    url: String,
    timeoutSeconds: Int = 45,
    keepPinging: ((caller: T, url: String) -> Boolean)? = null
): Boolean? {
    AppLogger.logInfo("pingForLinkThatIsGenerating ${url.toDisplayUrl()} START")

    // Starts at cycle 1 with a 2.5 second interval; the default 45 seconds allows 18 checks, about
    // 45 seconds of sleeping plus request time.
    val linkExistsNow = pollUntilLinkReady(
        url,
        1,
        2.5f,
        System.currentTimeMillis(),
        timeoutSeconds,
        keepPinging
    )

    // A cancelled poll returns null and is logged as neither success nor failure.
    linkExistsNow?.let { success ->
        Analytics.logEvent(
            StringBuilder("pingForLinkThatIsGenerating ").append(url.toDisplayUrl()).append(' ').append(if (success) "SUCCESS" else "FAILED").toString(),
            emptyMap()
        )
    }

    return linkExistsNow
}

/**
 * Pings [url] in up to four rounds, reporting to [onConnectionTrouble] between rounds while the server keeps answering
 * with an error status.
 */
fun <T : Context> pingForLinkThatIsGenerating(
    url: String,
    caller: T,
    timeoutSeconds: Int,
    keepPinging: (caller: T, url: String) -> Boolean,
    onConnectionTrouble: (caller: T, messageId: Int) -> Unit,
    completion: (caller: T, exists: Boolean, keepWaiting: Boolean) -> Unit
) {
    // Runs up to four rounds of t, t, 2t and 2t seconds, e.g. 45+45+90+90 seconds for t = 45. A
    // later round runs only while idCache holds a status for url, which isLinkAvailable stores for
    // each status it reads and removes when reading throws. A missing entry ends the chain with
    // completion(false, false). A round cancelled by keepPinging never calls back, so the chain
    // stops without calling completion.
    pingForLinkThatIsGenerating(
        url,
        caller,
        timeoutSeconds,
        keepPinging
    ) { context, exists ->
        if (exists) {
            completion(context, exists, true)
        } else {
            val responseCode = ResourceIdCache.idCache[url]

            if (responseCode != null) {
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    AppLogger.logError(Exception("S3 download ping still returned ${HttpURLConnection.HTTP_FORBIDDEN} after $timeoutSeconds seconds"))
                }

                // Each round that ends without the link raises the message a step: busy, very
                // busy, then extremely busy.
                onConnectionTrouble(context, R.string.our_servers_are_busy_etc)

                pingForLinkThatIsGenerating(
                    url,
                    context,
                    timeoutSeconds,
                    keepPinging
                ) { context, exists ->
                    if (exists) {
                        completion(context, exists, true)
                    } else {
                        if (ResourceIdCache.idCache.containsKey(url)) {
                            onConnectionTrouble(context, R.string.our_servers_are_very_busy_etc)

                            pingForLinkThatIsGenerating(
                                url,
                                context,
                                timeoutSeconds * 2,
                                keepPinging
                            ) { context, exists ->
                                if (exists) {
                                    completion(context, exists, true)
                                } else {
                                    if (ResourceIdCache.idCache.containsKey(url)) {
                                        onConnectionTrouble(context, R.string.our_servers_are_extremely_busy_etc)

                                        pingForLinkThatIsGenerating(
                                            url,
                                            context,
                                            timeoutSeconds * 2,
                                            keepPinging
                                        ) { context, exists ->
                                            val responseCode = ResourceIdCache.idCache[url]

                                            if (responseCode != null && responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                                                AppLogger.logError(Exception("MAJOR SERVER PROBLEM: S3 download ping still returned ${HttpURLConnection.HTTP_FORBIDDEN} after ${timeoutSeconds / 10} minutes for $url"))
                                            }

                                            // After the last round, keepWaiting is true if the
                                            // link exists or the server still answered with some
                                            // status.
                                            completion(context, exists, exists || responseCode != null)
                                        }
                                    } else {
                                        completion(context, false, false)
                                    }
                                }
                            }
                        } else {
                            completion(context, false, false)
                        }
                    }
                }
            } else {
                completion(context, false, false)
            }
        }
    }
}

/**
 * Runs [pingForLinkThatIsGeneratingOnce] in the background and passes its result to [completion] on the UI thread,
 * unless the ping was cancelled.
 */
fun <T : Any> pingForLinkThatIsGenerating(
    url: String,
    caller: T,
    timeoutSeconds: Int = 45,
    keepPinging: ((caller: T, url: String) -> Boolean)? = null,
    completion: (caller: T, exists: Boolean) -> Unit
) {
    // When keepPinging cancels the poll, the result is null and completion is never called.
    caller.doAsync {
        pingForLinkThatIsGeneratingOnce(
            url,
            timeoutSeconds,
            keepPinging
        )?.let { success ->
            uiThread { completion(it, success) }
        }
    }
}

/**
 * Sends a single HEAD request to [url], remembers its status code and returns whether it was 200.
 */
fun isLinkAvailable(url: String): Boolean {
    // No timeout and no failure callback; a connection that cannot be opened yields false and
    // leaves idCache untouched.
    return openHeadConnection(url, null, null)?.let { connection ->
        try {
            val responseCode = connection.responseCode
            // Stored before any check, so every status read here, 200 included, is visible to
            // pingForLinkThatIsGenerating.
            ResourceIdCache.idCache[url] = responseCode

            // The range is inclusive, so 403, 404 and 500 are logged, as is 503, while 501 and 502
            // are not.
            if (responseCode in 400..500 || responseCode == 503) {
                // Log AWS S3 diagnostic headers for error responses
                val amzRequestId = connection.headerFields["x-amz-request-id"]
                val amzId2 = connection.headerFields["x-amz-id-2"]
                if (amzRequestId != null) {
                    AppLogger.logInfo("S3 ping $responseCode, x-amz-request-id=$amzRequestId, x-amz-id-2=$amzId2")
                }
            }

            AppLogger.closeConnection(connection)

            responseCode == HttpURLConnection.HTTP_OK
        } catch (e: IOException) {
            val errorCode = e.networkErrorCode
            if (isNetworkErrorCode(errorCode)) recordEndpointTimeout(url)
            AppLogger.logThrowable(4, e)
            // Removing the entry tells pingForLinkThatIsGenerating that the last attempt got no
            // status at all.
            ResourceIdCache.idCache.remove(url)
            false
        } catch (t: Throwable) {
            AppLogger.logThrowable(5, t)
            ResourceIdCache.idCache.remove(url)
            false
        }
    } ?: false
}

/**
 * Opens a HEAD connection to [url] through the configured S3 ping endpoint. On failure returns null and calls [onFailure]
 * with the network error code, or with null for errors other than [IOException].
 */
fun openHeadConnection(
    url: String,
    timeoutMillis: Long?,
    onFailure: ((errorCode: Int?) -> Unit)?
): HttpURLConnection? =
    try {
        // Route through the configured S3 ping endpoint
        val pingEndpoint = prefs().getString("prefsKeyS3PingResolver", "s3.us-east-1.amazonaws.com")!!
        val routedUrl = url.replace("s3.amazonaws.com", pingEndpoint)

        (URL(com.dorderio.app.network.BackendOverride.url(routedUrl)).openConnection() as HttpURLConnection).apply {
            // openConnection does not contact the server; the HEAD request goes out when a caller
            // reads responseCode, so network failures mostly surface there rather than in the
            // catches below.
            requestMethod = "HEAD"
            // Only the connect timeout is set; a null timeout leaves the platform default in
            // place.
            timeoutMillis?.let { connectTimeout = it.toInt() }
        }
    } catch (e: IOException) {
        val errorCode = e.networkErrorCode
        // recordEndpointTimeout receives the URL as passed in, before the host was rewritten.
        if (isNetworkErrorCode(errorCode)) recordEndpointTimeout(url)
        AppLogger.logException(e)
        onFailure?.invoke(errorCode)
        null
    } catch (t: Throwable) {
        AppLogger.logWarning(t)
        onFailure?.invoke(null)
        null
    }

/**
 * Checks [url] once per [intervalSeconds] until it exists (true), the cycles allowed by [timeoutSeconds] have passed
 * (false) or [keepPinging] returns false (null). Returns false if the caller is gone.
 */
fun <T : Any> AnkoAsyncContext<T>.pollUntilLinkReady(
    url: String,
    cycle: Int,
    intervalSeconds: Float,
    startTime: Long,
    timeoutSeconds: Int,
    keepPinging: ((caller: T, url: String) -> Boolean)?
): Boolean? {
    // At least one check is allowed: 45 / 2.5 gives 18, while 1 / 2.5 gives 0.4 and is raised to
    // 1.
    val allowedIters = max(1f, timeoutSeconds / intervalSeconds)

    AppLogger.logVerbose("Ping static check cycle: $cycle, allowedIters: $allowedIters, url: $url seconds passed: ${(System.currentTimeMillis() - startTime).toInt() / 1000}")

    return when {
        // The caller is looked up only when keepPinging is set, because ?.invoke skips evaluating
        // its arguments otherwise; a collected caller then returns false at once.
        keepPinging?.invoke(weakRef.get() ?: return false, url) == false -> {
            AppLogger.logVerbose("Ping cycle cancelled")
            null
        }
        // Cycles count from 1, so with 18 allowed the 19th call gives up without pinging.
        cycle > allowedIters -> {
            false
        }
        else -> {
            if (isLinkAvailable(url))
                true
            else {
                SystemClock.sleep((1000 * intervalSeconds).toLong())
                // Each retry is a recursive call, adding one stack frame per cycle.
                pollUntilLinkReady(url, cycle + 1, intervalSeconds, startTime, timeoutSeconds, keepPinging)
            }
        }
    }
}
