/*
 * Sends one HTTP request per instance, starting it from the constructor, and delivers the parsed
 * result to the caller's callback. send builds the Request and waits for any running silent
 * sign-in. executeRequest then adds headers, runs the request through one of two shared OkHttp
 * clients and sorts the outcome. A 429 from the app's own hosts logs the user out, a 403 goes to
 * handleForbidden, which may resend, and a network failure on a CDN host switches baseUrl to an S3
 * mirror and resends. Otherwise the body string and Response reach the init lambda, which parses
 * JSON and hands it to ResultHandler. The companion's clients, ban flag and silent sign-in latch
 * are shared by all instances.
 */
package com.dorderio.app.network

import app.callbacks2.Analytics
import android.content.Context
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.appName
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.getCurrentLocale
import com.dorderio.app.utilities.getUserAgent
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.getUserToken
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.logOut2
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.getNormalizedLanguage
import app.dialogs.Hosts as ServerUrls
import app.core.logError
import app.core.logInfo
import app.core.logThrowable
import app.core.logVerbose
import app.core.logWarning
import app.network.NetworkResult
import okhttp3.CacheControl
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import app.core.mainActivity
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Calls an endpoint with OkHttp and hands the parsed response to the callback.
 */
internal class FirestarterK<T> @JvmOverloads constructor(
    context: Context?,
    val endpoint: String,
    private val body: RequestBody? = null,
    var baseUrl: String = ServerUrls.baseUrl,
    val guest: Boolean = isOfflineMode,
    val immediateCallback: Boolean = false,  // Callback immediately if your thread will sleep until done with the call, rather than waiting for the current UI event handler to complete
    val method: MethodType = if (body == null) MethodType.GET else MethodType.POST,
    private val readBodyOnFailure: Boolean = false,
    private val skipSignInWait: Boolean = false,
    private val longTimeout: Boolean = false,
    private val requestModifier: ((Request.Builder) -> Unit)? = null,
    private val silent: Boolean = false,
    callback: (result: NetworkResult<T>) -> Unit
) {
    /** The connectivity checks' form: an anonymous call is a guest call; a test call runs on the calling thread. */
    constructor(context: Context?, endpoint: String, body: RequestBody? = null, baseUrl: String = ServerUrls.baseUrl, anonymous: Boolean, testing: Boolean = false, silent: Boolean = false, callback: (result: NetworkResult<T>) -> Unit) :
        this(context, endpoint, body, baseUrl, guest = anonymous, immediateCallback = testing, silent = silent, callback = callback)
    
    /** Weak reference to the caller's context, used to find its activity when reporting server errors */
    private val contextRef = context?.let { WeakReference(it) }
    
    /**
     * Held as the application context so it can outlive the caller. It posts the callback to the
     * UI thread, runs silent sign-in and logout, and reports CDN failures.
     */
    private val context: Context? = context?.applicationContext

    /**
     * Set only when a request falls back from a CDN host to its S3 mirror. It keeps the URL that
     * failed, so a later success can be reported as a broken CloudFront URL.
     */
    private var originalUrl: String? = null

    /**
     * Reset on every send, resends included; handleForbidden compares it with the start of the
     * last silent sign-in.
     */
    private var startTime: Long = 0L

    init {
        Analytics.logDebug("$baseUrl$endpoint $method", "#26A69A")

        // A null body means the body was not read (a failed response without readBodyOnFailure) or
        // reading it failed; the Response still carries the code.
        send(immediateCallback) { body, response ->
            if (body == null) {
                logVerbose("OkHTTP Response unsuccessful or empty: $endpoint $method")
                logVerbose("status code: ${response.code} : $endpoint $method")
                ResultHandler.finishWithResult(this, callback, null, response)
            } else if (body.isNotEmpty()) {
                // Malformed JSON, such as an unclosed brace, makes nextValue throw and ends in
                // this catch. With immediateCallback, an exception that ResultHandler rethrows
                // from the callback lands here too, so the callback then runs again with a null
                // body.
                val failure = try {
                    // Objects and arrays pass through. Any other JSON value is replaced by the raw
                    // text, so "42" is delivered as the String "42", not as a number. A wrong T
                    // shows up only later, as a ClassCastException inside the callback.
                    val obj = JSONTokener(body).nextValue()

                    @Suppress("UNCHECKED_CAST")
                    ResultHandler.finishWithResult(this, callback, (if (obj is JSONObject || obj is JSONArray) obj else body) as T?, response)
                    null
                } catch (t: Throwable) {
                    logThrowable(6, t)
                    t
                }

                if (failure != null) {
                    ResultHandler.finishWithResult(this, callback, null, response)
                }
            } else {
                // A successful response with an empty body string is delivered with a null body.
                logVerbose("No content in response for: $endpoint $method")
                ResultHandler.finishWithResult(this, callback, null, response)
            }
        }
    }

    /**
     * Re-entered for each resend after a 403 or a CDN fallback, so each pass builds a fresh
     * Request from the current baseUrl.
     */
    private fun send(sync: Boolean, responseCallback: (body: String?, response: Response) -> Unit) {
        startTime = System.currentTimeMillis()
        logVerbose("url:: $baseUrl$endpoint")
        // Parsing and rebuilding yields HttpUrl's canonical form, which is also the originalUrl
        // passed on. An unparsable baseUrl plus endpoint makes the !! throw here, on the caller's
        // thread.
        val url = "$baseUrl$endpoint".toHttpUrlOrNull()!!.newBuilder().build().toString()
        val builder = Request.Builder().url(url)

        if (method == MethodType.DELETE) builder.delete()

        // The method only picks the verb when a body exists. A GET with a body falls to else and
        // is sent as POST; without a body, every method except DELETE stays GET.
        if (body != null) {
            when (method) {
                MethodType.POST -> builder.post(body)
                MethodType.PUT -> builder.put(body)
                MethodType.PATCH -> builder.patch(body)
                MethodType.DELETE -> builder.delete(body)
                else -> builder.post(body)
            }
        }

        // The synchronous path blocks the caller, also on the sign-in latch, and runs the callback
        // on this thread. The other path starts a new thread per request.
        if (sync) {
            logVerbose("Sync: $endpoint $method")
            awaitSignIn(this)
            executeRequest(this, builder, responseCallback, sync, url)
        } else {
            logVerbose("Async: $endpoint $method")
            Thread {
                awaitSignIn(this)
                executeRequest(this, builder, responseCallback, sync, url)
            }.start()
        }
    }

    /**
     * Reports only 5xx codes from the main and API hosts, and never for silent calls. The activity
     * comes from the weak reference, so it is null once the caller's context is collected.
     */
    private fun showServerError(responseCode: Int) {
        if (!silent && responseCode >= 500 && (baseUrl == ServerUrls.baseUrl || baseUrl == ServerUrls.apiBaseUrl)) {
            checkServerStatus(contextRef?.get()?.mainActivity, "$endpoint $method for returning $responseCode")
        }
    }

    /**
     * Builds a synthetic Response, so callers get a code (a network error code or 999) in place of
     * an exception; the message is the exception's, or empty.
     */
    private fun errorResponse(request: Request, t: Throwable, responseCode: Int) =
        Response.Builder()
            .request(request)
            .code(responseCode)
            .protocol(Protocol.HTTP_1_1)
            .message(t.message ?: "")
            .build()
    
    /**
     * Returns true when a resend or a logout has taken over the 403; executeRequest then drops the
     * response and this attempt never reaches the callback. Returning false lets the 403 be
     * delivered. The first matching branch wins.
     */
    private fun handleForbidden(
        responseCallback: (body: String?, response: Response) -> Unit,
        sync: Boolean
    ): Boolean {
        logInfo("Resp 403: $endpoint $method")
        // The count is read under the lock; a positive count means a silent sign-in is running.
        val signInCount = synchronized(silentSignInLock) { silentSignInLatch.count }
        if (!guest && !isOfflineMode) {
            when {
                getUserId().isEmpty() -> {
                    Analytics.logDebug("Already logged out", "#FFC300")
                }
                signInCount > 0L -> {
                    logInfo("Waiting for silent sign in for $endpoint $method")
                    silentSignInLatch.await()
                    Analytics.logDebug("Done waiting for silent sign in for $endpoint $method", null)
                    // A sign-in that succeeded at most 15 s ago counts as success: one that
                    // finished 10 s ago gives 10 <= 15, and the request is resent.
                    if ((System.currentTimeMillis() - silentSignInSuccessTime) / 1000 <= 15) {
                        logInfo("and it was successful, reattempting call to $endpoint $method")
                        send(sync, responseCallback)
                        return true
                    } else {
                        logInfo("but it failed, proceeding with normal error handling for $endpoint $method")
                    }
                }
                (System.currentTimeMillis() - silentSignInSuccessTime) / 1000 < 45L -> {
                    val duration = (System.currentTimeMillis() - silentSignInSuccessTime) / 1000L
                    // A request started before the last sign-in began carried the old credentials,
                    // so it is resent. One started later that still gets a 403 is logged as an
                    // error and delivered.
                    if (startTime < silentSignInStartTime) {
                        Analytics.logDebug("Endpoint called before the very first 403 was returned, result returned 403 after successful silent sign in: $endpoint $method, time ${duration}s", "#FFC300")
                        send(sync, responseCallback)
                        return true
                    } else {
                        Analytics.logDebug("Got 403 for endpoint while successful login was less than 45s ago: $endpoint $method, time ${duration}s", "#FFC300")
                        logError(Exception("Got 403 for endpoint while successful login was less than 45s ago: $endpoint $method, time ${duration}s"))
                    }
                }
                skipSignInWait -> {
                    logInfo("Ignoring 403 for $endpoint $method")
                }
                // Reached only when no sign-in is running or recent. A successful
                // stored-credential sign-in resends; a failed one logs out and returns true, so
                // this call's callback never runs.
                context != null -> {
                    if (context.silentSignInWithStoredCredentials(endpoint)) {
                        logInfo("Silent sign in successful")
                        send(sync, responseCallback)
                        return true
                    } else {
                        Analytics.logDebug("Silent sign in failed, logging out", "#FFC300")
                        logOut2(context, LogOutFlow.SILENT)
                        return true
                    }
                }
                else -> {
                    Analytics.logDebug("Context is null for $endpoint $method, silent sign in impossible", "#FFC300")
                    logError(Exception("Context is null for $endpoint $method, silent sign in impossible"))
                }
            }
        } else {
            // Guest and offline calls never retry; their 403 goes straight to the callback.
            logInfo("Proceeding with normal error handling for $endpoint $method")
        }

        return false
    }

    /**
     * IOExceptions become synthetic responses, and errors that isNetworkErrorCode accepts also
     * mark the host through recordEndpointTimeout. Other throwables propagate to executeRequest's
     * outer catch.
     */
    private fun performCall(request: Request): Response {
        val client = if (longTimeout) longClient else Companion.client

        return try {
            client.newCall(request).execute()
        } catch (t: IOException) {
            val errorCode = t.networkErrorCode

            if (errorCode.isNetworkErrorCode) {
                logWarning("Timeout for $endpoint $method", t)
                baseUrl.recordEndpointTimeout()
            } else {
                logError(Exception("Unexpected failure for $endpoint $method", t))
            }

            errorResponse(request, t, errorCode)
        }
    }

    /**
     * Applies the default headers of this call to [builder]
     */
    fun applyHeaders(builder: Request.Builder) {
        val token = getUserToken()
        val hash = getUserHash()

        // invoke returns Unit, which is non-null, so whenever requestModifier is set it replaces
        // the whole when block. The User-Agent and Authorization steps below still run.
        requestModifier?.invoke(builder) ?: when {
            // The static asset host bypasses the HTTP cache for everything except statuspage.json.
            baseUrl == "https://static.app.example/assets/" && !endpoint.contains("statuspage.json") ->
                builder.cacheControl(CacheControl.FORCE_NETWORK)
            baseUrl == "https://www.googleapis.com/" ->
                builder.addHeader("Referrer", ServerUrls.premiumUrl)
            // Logged-in calls send the user token and hash in the cookie. Guest calls and the
            // static and S3 hosts get only the version, locale, app name and any flavour.
            !guest && baseUrl != ServerUrls.staticUrl && baseUrl != ServerUrls.s3BucketUrl ->
                builder.addHeader("Cookie", "mobile=android; user_token=$token; user_hash=$hash; ver=4.7.2; locale=${getNormalizedLanguage(getCurrentLocale())}; app_name=$appName${if (flavour.isNotEmpty()) "; flavour=$flavour" else ""}")
            else ->
                builder.addHeader("Cookie", "ver=4.7.2; locale=${getNormalizedLanguage(getCurrentLocale())}; app_name=$appName${if (flavour.isNotEmpty()) "; flavour=$flavour" else ""}")
        }
    
        if (baseUrl == ServerUrls.apiBaseUrl)
            builder.header("User-Agent", getUserAgent())

        // && binds tighter than ||, so premium and webrand calls always get Basic auth, even as
        // guest or with empty credentials. API calls need a token, a hash and a non-guest call.
        if (baseUrl == ServerUrls.premiumUrl || baseUrl == ServerUrls.webrandUrl || baseUrl == ServerUrls.apiBaseUrl && token.isNotEmpty() && hash.isNotEmpty() && !guest)
            // header() changes the builder itself; the Request built here only triggers the log
            // line.
            builder.header("Authorization", Credentials.basic(token, hash)).build().also {
                logVerbose("INTERCEPT BASIC AUTH $builder $endpoint $method")
            }
    }

    companion object {
        /** Forgets the request state of the ended session: a later ban may log out again. */
        fun resetSession() {
            // startupFlag limits the ban logout to once per session; clearing it allows another.
            startupFlag = false
            reset()
        }

        /** Lets the next failure check the server status and report the CDN again. */
        fun reset() {
            serverStatusCheckInProgress = false
            cloudFrontReportInProgress = false
        }

        /**
         * Rebuilds both clients on a background thread and replaces the ones created when the
         * companion was initialised. Calls made before the swap use the old clients.
         */
        fun startWorker() =
            Thread {
                client = createClient(1)
                longClient = createClient(2)
            }.start()
        
        fun createClient(multiple: Int): OkHttpClient =
            httpClient.newBuilder().apply {
                // Each timeout scales with the multiple: 1 gives 35 s per phase and a 1 min limit
                // for the whole call, 2 gives 70 s and 2 min.
                val timeout = 35L * multiple
                
                connectTimeout(timeout, TimeUnit.SECONDS)
                readTimeout(timeout, TimeUnit.SECONDS)
                writeTimeout(timeout, TimeUnit.SECONDS)
            
                callTimeout(1L * multiple, TimeUnit.MINUTES)
            
            }.build()
        
        internal var client: OkHttpClient = createClient(1)
        /**
         * Used instead of client when longTimeout is set.
         */
        private var longClient: OkHttpClient = createClient(2)
        
        private fun awaitSignIn(k: FirestarterK<*>) {
            // Guest, skipSignInWait and offline calls never wait. An interrupted or failed wait is
            // only logged, and the request goes ahead.
            if (k.guest || k.skipSignInWait || isOfflineMode) return
        
            try {
                val signInCount = synchronized(silentSignInLock) { silentSignInLatch.count }
            
                if (signInCount > 0L) {
                    logInfo("Waiting for silent sign in for ${k.endpoint} ${k.method}")
                    silentSignInLatch.await()
                    logInfo("Done waiting for silent sign in for ${k.endpoint} ${k.method}")
                }
            } catch (t: Throwable) {
                logThrowable(5, t)
            }
        }

        /**
         * originalUrl is the URL of this attempt, so after a CDN fallback it is the mirror URL,
         * while k.originalUrl keeps the one that failed.
         */
        fun <T> executeRequest(k: FirestarterK<T>, builder: Request.Builder, responseCallback: (body: String?, response: Response) -> Unit, sync: Boolean, originalUrl: String) {
            var responseBody: String? = null
            var response: Response? = null

            try {
                k.applyHeaders(builder)

                val request = builder.build()
                response = k.performCall(request)

                val responseCode = response.code

                if (responseCode == 500) logError(Exception("500 for endpoint: ${k.endpoint} ${k.method}"))

                // A 429 from any of the app's own hosts is taken as a ban. The logout runs once
                // per session, only when a context exists, on the UI thread. The response is
                // nulled, so the callback is not called.
                if (responseCode == 429 && k.baseUrl.let { it == ServerUrls.apiBaseUrl || it == ServerUrls.premiumUrl || it == ServerUrls.webrandUrl || it == ServerUrls.baseUrl }) {
                    synchronized(silentSignInLock) {
                        Analytics.logDebug("USER IS BANNED", "#FF0000")

                        if (!startupFlag) {
                            k.context?.let {
                                startupFlag = true
                                it.runOnUiThread { logOut2(this, LogOutFlow.BAN) }
                            }
                        }
                    }

                    closeResponse(response, k)
                    response = null
                } else if (responseCode != 403 || !k.handleForbidden(responseCallback, sync)) {
                    logVerbose("Calling callback: ${k.endpoint} ${k.method}")

                    // A network error on the static CDN switches this instance to the S3 mirror
                    // and resends. If the mirror also fails, baseUrl no longer matches and the
                    // error is delivered.
                    if (responseCode.isNetworkErrorCode && k.baseUrl == "https://static.app.example/assets/") {
                        k.originalUrl = originalUrl
                        k.baseUrl = "https://s3.amazonaws.com/assets.app.example/assets/"
                        closeResponse(response, k)
                        response = null
                        k.send(sync, responseCallback)
                    } else if (responseCode.isNetworkErrorCode && k.baseUrl == ServerUrls.staticUrl) {
                        k.originalUrl = originalUrl
                        k.baseUrl = ServerUrls.s3BucketUrl
                        closeResponse(response, k)
                        response = null
                        k.send(sync, responseCallback)
                    } else {
                        val success = response.isSuccessful

                        // Reaching here with k.originalUrl set means a mirror attempt got an
                        // answer. On success the failed CDN URL and the working mirror URL are
                        // reported; a failed mirror is not reported.
                        k.originalUrl?.let { failedUrl ->
                            if (success) reportBrokenCloudFront(k.context, failedUrl, originalUrl)
                        }

                        if (!success) k.showServerError(responseCode)

                        // Without readBodyOnFailure, a failed response's body is only logged and
                        // closed, and the callback gets a null body with the real code.
                        if (k.readBodyOnFailure || success) {
                            try {
                                responseBody = response.body?.string()
                            } catch (e: IOException) {
                                // A read that fails midway replaces the response with a synthetic
                                // one, and responseBody stays null.
                                val failedCode = e.networkErrorCode
                                if (failedCode.isNetworkErrorCode) {
                                    logWarning("Timeout reading body for ${k.endpoint} ${k.method}", e)
                                    k.baseUrl.recordEndpointTimeout()
                                } else {
                                    logError(Exception("Unexpected failure reading body for ${k.endpoint} ${k.method}", e))
                                }

                                closeResponse(response, k)

                                response = k.errorResponse(request, e, failedCode)
                            } catch (t: Throwable) {
                                logError(Exception("Unexpected failure reading body for ${k.endpoint} ${k.method}", t))

                                closeResponse(response, k)

                                // 999 marks a body-read failure that is not an IOException.
                                response = k.errorResponse(request, t, 999)
                            }
                        } else {
                            closeResponse(response, k)
                        }
                    }
                } else {
                    // handleForbidden took over, so nothing is delivered from this attempt.
                    closeResponse(response, k)
                    response = null
                }
            } catch (t: Throwable) {
                // Failures outside performCall's IOException handling end here, for example from
                // applyHeaders, builder.build or a non-IO throwable, and become a 999 response.
                logError(Exception("Unexpected exception for ${k.endpoint} ${k.method}", t))

                closeResponse(response, k)

                // The builder may be what failed, so a bare request for originalUrl is used to
                // carry the error.
                val r = try {
                    builder.build()
                } catch (t: Throwable) {
                    logError(t)
                    Request.Builder().url(originalUrl).build()
                }
                
                response = k.errorResponse(r, t, 999)
            }

            // Synchronous calls deliver on the current thread and return.
            if (sync) {
                response?.let {
                    responseCallback(responseBody, it)
                    return
                }
            }

            response?.let {
                // Anko's runOnUiThread returns Unit, so handled is false only when context is
                // null, and runAfterDelay delivers instead.
                var handled = k.context?.runOnUiThread { responseCallback(responseBody, it) } != null

                if (!handled) {
                    runAfterDelay { responseCallback(responseBody, it) }
                }
            }
        }
        
        /** Logs the remaining response body, then closes it, also when reading fails. */
        private fun closeResponse(resp: Response?, k: FirestarterK<*>) {
            // string() reads the rest of the body and closes it, so the explicit close below runs
            // only after something in this try threw.
            val failure = try {
                val body = resp?.body
                if (body != null) {
                    val respBody = body.string()
                    logVerbose("${k.endpoint} ${k.method}, response.body(): $respBody")
                    Analytics.logDebug("${k.endpoint} ${k.method}, response.body(): ${respBody.escapeHtmlIfTag()}", "#FFC300")
                }
                null
            } catch (t: Throwable) {
                logThrowable(2, t)
                t
            }

            if (failure != null) {
                try {
                    val body = resp?.body
                    if (body != null)
                        body.close()
                } catch (t: Throwable) {
                    logThrowable(2, t)
                }
            }
        }
    }

}
