/*
 * Sends API requests through FirestarterK, either singly or bundled into one batch POST, and turns
 * I/O failures and slow endpoints into status codes and stored timestamps. It also fetches a
 * static status file to warn users about server trouble. When CloudFront fails but S3 works, it
 * re-tests both in repeated rounds before reporting the fault. It signs a user back in silently
 * from a stored Google, Facebook or email credential. Module-level flags keep the status check and
 * the CloudFront report from starting again while one is running. A latch replaced under
 * silentSignInLock stays closed while a sign-in is under way. Silent sign-in blocks, so
 * silentSignInAsync runs it off the main thread and hands the result back on the UI thread.
 */
@file:JvmName("FirestarterKKt")

package com.dorderio.app.network

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.appName
import com.dorderio.app.utilities.buildRequestJson
import com.dorderio.app.utilities.fetchCompanies
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.getFirebaseToken
import com.dorderio.app.utilities.getHashedPassword
import com.dorderio.app.utilities.getOneSignalPlayerId
import com.dorderio.app.utilities.getSystemLocale
import com.dorderio.app.utilities.getUserAgent
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.getUserPrefs
import com.dorderio.app.utilities.getUserToken
import com.dorderio.app.utilities.hasMicroApp
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isMainAppFlavor
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.locale
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.app.utilities.setCookies
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.app.utilities.silentSignIn
import com.dorderio.app.utilities.stringToRequestBody
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.trimForDisplay
import com.dorderio.app.utilities.userLanguage
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.createAlertCompatWithMessage
import org.jetbrains.anko.doAsync
import com.dorderio.core.util.getNormalizedLanguage
import com.dorderio.core.util.optNonEmptyString
import com.dorderio.core.util.showWithTestKeys
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Tasks
import com.dorderio.app.utilities.scheduleCommand
import app.dialogs.Hosts as ServerUrls
import com.dorderio.app.utilities.getCountryFromContext
import app.display.defaultPrefs
import app.display.formatResString
import app.display.getActivity
import app.display.getBoolean
import app.display.getLong
import app.display.getResString
import app.display.getString
import app.display.getStringSet
import app.display.putBoolean
import app.display.putLong
import app.display.putString
import app.core.log
import app.core.logBreadcrumb
import app.core.logException
import app.core.logVerbose
import app.core.logWarning
import app.core.logWithPriority
import app.network.NetworkResult
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.UnknownHostException
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.jvm.internal.Ref

var startupFlag = false

/**
 * Set when checkServerStatus starts and cleared at the end of its completion, so further calls
 * return at once until the status response has been handled.
 */
var serverStatusCheckInProgress = false
/**
 * Written at the start of every silent sign-in attempt; the matching success time below is written
 * only when the attempt ends signed in.
 */
var silentSignInStartTime = 0L
var silentSignInSuccessTime = 0L
/**
 * True from the moment reportBrokenCloudFront starts its checks until finishConnectivityCheck sees
 * all six checks done or a false alarm; while it is set, new reports are dropped.
 */
var cloudFrontReportInProgress = false

/**
 * Monitor for swapping silentSignInLatch, so two sign-ins starting together cannot each install
 * their own latch.
 */
val silentSignInLock = Any()
var silentSignInLatch = CountDownLatch(0)

/**
 * Stores the current time under a per-host preference key chosen by the first matching branch, so
 * order matters: a URL that starts with one of the API base URLs is counted as internal even if it
 * also contains "//static.". Any URL matching no branch stores nothing and yields false.
 */
inline fun String.recordEndpointTimeout() = when {
    startsWith(ServerUrls.baseUrl) || startsWith(ServerUrls.premiumUrl) || startsWith(ServerUrls.apiBaseUrl) ->
        defaultPrefs().putLong("prefsKeyLastInternalTimeout", System.currentTimeMillis())
    startsWith(ServerUrls.webrandUrl) ->
        defaultPrefs().putLong("prefsKeyLastWeBrandTimeout", System.currentTimeMillis())
    contains("//static.") ->
        defaultPrefs().putLong("prefsKeyLastCloudFrontTimeout", System.currentTimeMillis())
    contains("//s3.") || contains("//virginia") || contains("//singapore") ->
        defaultPrefs().putLong("prefsKeyLastS3Timeout", System.currentTimeMillis())
    else ->
        false
}

/**
 * A null receiver becomes the text "null" before trimming, because Kotlin's toString on a nullable
 * value never throws.
 */
fun Any?.toDisplayHtml() = trimForDisplay(toString()).escapeHtmlIfTag()

/**
 * Only text holding both '<' and '>' is treated as markup; it is HTML-encoded inside a pre block
 * so a dialog shows it literally. If encoding throws, the raw text goes into an xmp block instead.
 */
fun String.escapeHtmlIfTag() = when {
    '<' !in this || '>' !in this -> this
    else -> try {
        "<pre>" + TextUtils.htmlEncode(this) + "</pre>"
    } catch (t: Throwable) {
        logException(t)
        "<xmp>$this</xmp>"
    }
}

/**
 * Branch order decides the code: an SSLException whose message contains "read " maps to 598, not
 * 525. For example, a timeout message "Read timed out" gives 598, and an UnknownHostException
 * gives 599.
 */
inline val IOException.networkErrorCode get() = when {
    message?.contains("read ", true) == true -> 598
    message?.contains("connect", true) == true || this is UnknownHostException -> 599
    this is SSLKeyException || this is SSLPeerUnverifiedException -> 526
    this is SSLException -> 525
    else -> 598
}

/**
 * 526, the code for key and peer-verification failures, is not in this set, so callers such as
 * silent sign-in still log it as a real failure.
 */
inline val Int.isNetworkErrorCode get() = this == 598 || this == 599 || this == 525

@JvmName("isNetworkError")
fun isNetworkErrorCode(code: Int) = code.isNetworkErrorCode

@JvmName("recordTimeoutFor")
fun recordEndpointTimeout(url: String) = url.recordEndpointTimeout()

/**
 * Any 2xx status.
 */
fun isSuccessStatus(status: Int) = status in 200..299

/**
 * Reports at most once per day: the last report time is kept in preferences and written only by
 * finishConnectivityCheck once a report has actually been logged.
 */
fun reportBrokenCloudFront(context: Context?, failedCloudFrontUrl: String, successfulFallbackS3Url: String) {
    if (cloudFrontReportInProgress)
        return

    val intervalMillis = TimeUnit.DAYS.toMillis(1)
    val lastConnectivityIssueMillis = defaultPrefs().getLong("prefsKeyLastCloudFrontConnectivityReport")

    if (System.currentTimeMillis() - lastConnectivityIssueMillis < intervalMillis)
        return

    // Falls back to the system locale's country when there is no context or it yields no country.
    val country =
        context?.getCountryFromContext() ?:
        getSystemLocale().country

    val reason = StringBuilder("Connection to CloudFront timed out, but connecting to and reading from S3 successful: $failedCloudFrontUrl failed, fallback $successfulFallbackS3Url successful")

    // Two checks per round, up to three rounds
    val countDownLatch = Ref.IntRef()
    countDownLatch.element = 6

    // The flag is raised before the first requests go out, so a second report arriving while
    // checks run is dropped by the guard above.
    cloudFrontReportInProgress = true
    startConnectivityChecks(failedCloudFrontUrl, successfulFallbackS3Url, reason, Ref.BooleanRef(), country, countDownLatch)
}

/**
 * Sends several calls as one business/batch request, or a single call directly. Each Triple holds
 * an endpoint relative to the API base URL, the method and an optional payload. The completion
 * gets one result per call, in call order, plus the overall result.
 */
fun Context.batchApiRequest(
    calls: List<Triple<String, MethodType, Any?>>,
    cancelOnError: Boolean = isOfflineMode(),
    ignoreErrors: Boolean = false,
    parseErrorResponse: Boolean = false,
    queueOfflineRequest: Boolean = false,
    completion: (List<NetworkResult<Any?>>, NetworkResult<JSONArray>) -> Unit
) {
    // The list must not be empty: the else branch uses first(), which throws
    // NoSuchElementException on an empty list.
    if (calls.size > 1) {
        val body = JSONArray()
        val userToken = getUserToken()
        val hash = getUserHash()
        // The cookie, user agent and basic-auth header are built once and copied into every entry,
        // so each sub-request carries the same session as a direct call. The flavour part is left
        // out entirely when the flavour is empty.
        val cookies = "mobile=android; user_token=$userToken; user_hash=$hash; ver=4.7.2; locale=${getNormalizedLanguage(locale)}; app_name=$appName${flavour.takeIf { it.isNotEmpty() }?.let { "; flavour=$it" } ?: ""}"
        val userAgent = getUserAgent()
        val auth = Credentials.basic(userToken, hash)

        // The list index becomes each entry's id. RequestBody payloads keep their own content
        // type, JSON payloads get the JSON media type, and other payloads get no content-type
        // header. Any non-null payload is sent as its string form.
        calls.forEachIndexed { running, (endpoint, requestMethod, payload) ->
            body.put(
                JSONObject()
                    .put("id", running)
                    .put("url", ServerUrls.apiBaseUrl + endpoint)
                    .put("method", requestMethod.toLowerCaseName())
                    .put("headers", JSONObject()
                        .put("Cookie", cookies)
                        .put("User-Agent", userAgent)
                        .put("Authorization", auth)
                        .also { headers ->
                            when (payload) {
                                is RequestBody -> {
                                    headers.put("content-type", payload.contentType())
                                }
                                is JSONObject,
                                is JSONArray -> {
                                    headers.put("content-type", ServerUrls.jsonMediaType)
                                }
                            }
                        }
                    )
                    .also { json ->
                        payload?.let { json.put("body", it.toString()) }
                    }
            )
        }

        // The batch itself is a POST whose body is the JSON array as text; the retry, error and
        // offline flags are passed through to it unchanged.
        FirestarterK<JSONArray>(
            this,
            "business/batch",
            stringToRequestBody(body.toString()),
            ServerUrls.apiBaseUrl,
            cancelOnError,
            ignoreErrors,
            MethodType.POST,
            parseErrorResponse,
            queueOfflineRequest
        ) { networkResult ->
            var i = 0
            // A null array means the batch request itself failed; in that case every call receives
            // the batch status and a null result.
            val joResults = networkResult.result
            val results: List<NetworkResult<Any?>>

            if (joResults != null) {
                val mapped = ArrayList<NetworkResult<Any?>>()
                joResults.mapJsonArrayTo(mapped) { joResponse: JSONObject ->
                    val status = joResponse.getInt("status")
                    // Responses are paired with calls by position through the counter i, not by
                    // their id field, so the server must answer in the order the calls were sent.
                    val (endpoint, requestMethod) = calls[i++]

                    // Unless parseErrorResponse is set, any non-2xx sub-response yields a null
                    // result with its status, and its body is ignored.
                    if (!parseErrorResponse && status !in 200..299)
                        NetworkResult<Any?>(null, status)
                    else
                        NetworkResult<Any?>(
                            joResponse.optNonEmptyString("body")?.let { jsonString ->
                                try {
                                    // A body that parses to an object or array is returned parsed.
                                    // Any other JSON value, such as a bare number or quoted
                                    // string, is returned as the original text. A body that does
                                    // not parse is logged with its endpoint and method and yields
                                    // null.
                                    JSONTokener(jsonString).nextValue().let {
                                        if (it !is JSONObject && it !is JSONArray) {
                                            jsonString
                                        }
                                        else {
                                            it
                                        }
                                    }
                                } catch (e: Throwable) {
                                    // Formatting the body for the log can itself throw, so it is
                                    // guarded and replaced with a fixed text.
                                    val bodyString = try {
                                        jsonString.toDisplayHtml()
                                    } catch (e1: Throwable) {
                                        logWithPriority(6, e1)
                                        "Invalid result"
                                    }

                                    logException(Exception("$endpoint $requestMethod: $bodyString", e))
                                    null
                                }
                            },
                            status
                        )
                }
                results = mapped
            } else
                results = calls.map { NetworkResult<Any?>(null, networkResult.status) }

            completion(results, networkResult)
        }
    } else {
        // A single call skips the batch endpoint. A JSONObject payload becomes a JSON body, a
        // FormBody is sent as is, and anything else is sent as its string form. The overall status
        // handed to the completion is 207 whenever a result came back, and otherwise the call's
        // own status.
        val (endpoint, requestMethod, payload) = calls.first()

        FirestarterK<Any?>(
            this,
            endpoint,
            when (payload) {
                null -> null
                is JSONObject -> jsonToRequestBody(payload)
                is JSONArray -> stringToRequestBody(payload.toString())
                is FormBody -> payload
                else -> stringToRequestBody(payload.toString())
            },
            ServerUrls.apiBaseUrl,
            cancelOnError,
            ignoreErrors,
            requestMethod,
            parseErrorResponse,
            queueOfflineRequest
        ) { networkResult ->
            completion(listOf(networkResult), NetworkResult(null, networkResult.result?.let { 207 } ?: networkResult.status))
        }
    }
}

/**
 * Fetches a static status file; when it reports a status other than 200, it logs that and shows a
 * warning dialog at most once per status timestamp. Calls made while a check is pending are
 * ignored.
 */
fun checkServerStatus(activity: Activity?, reason: String) {
    if (serverStatusCheckInProgress)
        return

    serverStatusCheckInProgress = true

    // The weak reference lets the activity be collected while the request is pending; each later
    // use re-reads it and skips the dialog if it is gone.
    val activityRef = WeakReference(activity?.getActivity())
    log("Server status check for $reason")
    val userPrefs = getUserPrefs()

    // No context is passed; the file is read from a fixed static base URL, and readBodyOnFailure
    // keeps a body that comes with an error status.
    FirestarterK<JSONObject>(
        null,
        "apps/status/statuspage.json",
        baseUrl = "https://static.example/assets/",
        readBodyOnFailure = true
    ) {
        val result = it.result

        if (result != null) {
            try {
                // A missing status field counts as 200, so a file without it never triggers a
                // warning.
                val status = result.optInt("status", 200)

                if (status != 200) {
                    // A missing timestamp falls back to the current time in seconds. That value is
                    // new on every check, so the once-per-timestamp rule below does not hold for
                    // such a file.
                    val timestamp = result.optLong("timestamp", System.currentTimeMillis() / 1000)
                    logException(Exception("Unexpected Example platform status $status, status timestamp $timestamp"))

                    // The key holds the timestamp, so each distinct incident is shown once per
                    // user; a later incident with a new timestamp shows again.
                    if (!userPrefs.getBoolean("prefsKeyShownServerStatusMessageFor_$timestamp")) {
                        val toolbarActivity = activityRef.get() as? ToolbarActivity

                        // Skip the dialog only for a toolbar activity that is no longer running
                        if (toolbarActivity == null || toolbarActivity.isRunning) {
                            // The message comes from the file in the user's language, then in
                            // "en", and otherwise from the built-in text asking the user to retry
                            // or contact support.
                            val dialog = activityRef.get()?.let { currentActivity ->
                                val message = result.optJSONObject("message")?.let { json ->
                                    val language = userLanguage ?: locale.language
                                    json.optNonEmptyString(language)
                                        ?: json.optNonEmptyString("en")
                                } ?: "${getResString(R.string.our_servers_are_experiencing_difficulties_at_the_moment)}\n${formatResString(
                                    R.string.please_try_again_later_or_contact_support_at_s,
                                    getResString(R.string.support_at_app_com)
                                )}"

                                currentActivity.createAlertCompatWithMessage(message, getResString(R.string.attention)) {
                                    positiveButton(android.R.string.ok) {}

                                    // Only a 503 status adds the contact button. It opens the
                                    // feedback form tagged with the server-downtime reason and the
                                    // caller's reason.
                                    if (status == 503) {
                                        neutralPressed(formatResString(R.string.contact_s, AppConfig.contactEmail)) {
                                            activityRef.get()?.showFeedbackFormAppendingData { joData ->
                                                joData.put("reason", "server_downtime")
                                                joData.put("server_status_check_reason", reason)
                                            }
                                        }
                                    }
                                }?.showWithTestKeys(neutralTestKey = feedback.button.contact.key)
                            }

                            // The incident is marked as shown only when a dialog was built, so a
                            // check that had no activity shows it next time.
                            if (dialog != null)
                                userPrefs.putBoolean("prefsKeyShownServerStatusMessageFor_$timestamp", true)
                        }
                    }
                }
            } catch (t: Throwable) {
                logWithPriority(6, t)
            }
        }

        // Runs after the try block whether or not parsing failed, so one bad status file does not
        // block later checks.
        serverStatusCheckInProgress = false
    }
}

/**
 * Records the outcome of one connectivity check and returns whether the caller should start
 * another round. A non-null timestamp means the fault was seen again and is appended to the
 * report. A null one marks a false alarm.
 */
fun finishConnectivityCheck(
    reason: StringBuilder,
    falseAlarm: Ref.BooleanRef,
    country: String?,
    countDownLatch: Ref.IntRef,
    lastIssueTimestamp: String?
): Boolean {
    // Both callbacks of a round run on OkHttp threads and may finish together. Locking on the
    // shared builder keeps the append, the flag and the decrement consistent.
    val remainingChecks = synchronized(reason) {
        if (lastIssueTimestamp != null) {
            reason.append(" --- ")
            reason.append(lastIssueTimestamp)
        } else
            falseAlarm.element = true

        --countDownLatch.element
    }

    // The counter starts at 6, so it reaches zero only when the sixth and last check of the third
    // round has finished.
    val isAllClear = remainingChecks == 0

    // The fault is reported only when all six checks saw it again. A single false alarm in any
    // round suppresses the report and leaves the daily timestamp unchanged, so a new report may
    // start sooner.
    if (isAllClear && !falseAlarm.element) {
        logException(Exception("$reason"))

        Analytics.logEvent(
            "Broken CloudFront connectivity",
            hashMapOf(
                "country" to country,
                "timezone" to TimeZone.getDefault().id
            )
        )

        defaultPrefs().putLong("prefsKeyLastCloudFrontConnectivityReport", System.currentTimeMillis())
    }

    // The in-progress flag drops as soon as any false alarm is seen, even while the other check of
    // that round is still pending.
    if (isAllClear || falseAlarm.element)
        cloudFrontReportInProgress = false
    // Only the check that finishes a round asks for another. Trace: the counter goes 6→5 (odd,
    // no), 5→4 (even, yes, round two), 3 (no), 2 (yes, round three), 1 (no), 0 (no more rounds).
    return if (falseAlarm.element || remainingChecks <= 0 || remainingChecks % 2 != 0) false else true
}

/**
 * Starts one round of two parallel requests: CloudFront again, and the S3 fallback. A CloudFront
 * failure or an S3 success confirms the fault; the opposite outcome is a false alarm.
 */
fun startConnectivityChecks(
    failedCloudFrontUrl: String,
    successfulFallbackS3Url: String,
    reason: StringBuilder,
    falseAlarm: Ref.BooleanRef,
    country: String?,
    countDownLatch: Ref.IntRef
) {
    // Uses FirestarterK's shared client directly, so these probes bypass FirestarterK's own error
    // handling and timeout recording.
    FirestarterK.client.newCall(Request.Builder().url(failedCloudFrontUrl).build())
        .enqueue(object : Callback {
            // Only a confirming outcome can start the next round; which of the two callbacks does
            // so depends on which finishes second.
            override fun onFailure(call: Call, e: IOException) {
                logWithPriority(5, Exception("CloudFront connection to $failedCloudFrontUrl still failing", e))
                val isStillBroken = finishConnectivityCheck(
                    reason,
                    falseAlarm,
                    country,
                    countDownLatch,
                    "CloudFront connection failed again at ${DateSerialization.dateFormat.format(Date(System.currentTimeMillis()))} UTC"
                )

                if (isStillBroken)
                    startConnectivityChecks(
                        failedCloudFrontUrl,
                        successfulFallbackS3Url,
                        reason,
                        falseAlarm,
                        country,
                        countDownLatch
                    )
            }

            // The response is closed at once because only reachability matters; an unclosed body
            // would hold its connection.
            override fun onResponse(call: Call, response: Response) {
                log("CloudFront connection to $failedCloudFrontUrl successful, false alarm")
                response.close()
                finishConnectivityCheck(
                    reason,
                    falseAlarm,
                    country,
                    countDownLatch,
                    null
                )
            }
        })

    // Any response counts as success here, since the status code is never checked.
    FirestarterK.client.newCall(Request.Builder().url(successfulFallbackS3Url).build())
        .enqueue(object : Callback {
            // S3 failing now means the earlier fallback result no longer holds, so it counts as a
            // false alarm.
            override fun onFailure(call: Call, e: IOException) {
                log("S3 read from $successfulFallbackS3Url failed, false alarm")
                finishConnectivityCheck(
                    reason,
                    falseAlarm,
                    country,
                    countDownLatch,
                    null
                )
            }

            // Like the CloudFront probe, this callback may start the next round when it is the
            // second of the pair to finish.
            override fun onResponse(call: Call, response: Response) {
                logWithPriority(5, Exception("S3 read from $successfulFallbackS3Url still successful"))
                response.close()
                val isStillBroken = finishConnectivityCheck(
                    reason,
                    falseAlarm,
                    country,
                    countDownLatch,
                    "S3 read successful again at ${DateSerialization.dateFormat.format(Date(System.currentTimeMillis()))} UTC"
                )

                if (isStillBroken)
                    startConnectivityChecks(
                        failedCloudFrontUrl,
                        successfulFallbackS3Url,
                        reason,
                        falseAlarm,
                        country,
                        countDownLatch
                    )
            }
        })
}

/**
 * Blocks the calling thread, so it must not run on the main thread; Tasks.await throws there. It
 * tries the stored Google token first, then the Facebook token, then email with the hashed
 * password. It returns true only when the login and any required company check succeed.
 */
fun Context.silentSignInWithStoredCredentials(failedEndpoint: String): Boolean {
    logVerbose("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014  SILENT SIGN IN  \u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014")

    // Replaces an open latch under the lock so waiters see a fresh count of 1; one that a sign-in
    // under way still holds is kept, so its waiters are let go. Every return path below counts it
    // down. The initial latch has count 0, so waiting before any sign-in returns at once.
    synchronized (silentSignInLock) {
        if (silentSignInLatch.count == 0L) silentSignInLatch = CountDownLatch(1)
    }

    log("Silent sign in start for $failedEndpoint")
    silentSignInStartTime = System.currentTimeMillis()

    val signedIn = Ref.BooleanRef()
    // These values are read before any branch runs, so each branch can add the stored id and email
    // to the request alongside its fresh token.
    val gToken = defaultPrefs().getString("userProfileKeyGoogleToken")
    val bToken = defaultPrefs().getString("userProfileKeyFacebookToken")
    val userId = defaultPrefs().getString("auth_id")
    val userEmail = defaultPrefs().getString("user_email")
    val hash = getHashedPassword()
    val json = buildRequestJson()

    getOneSignalPlayerId()?.let { id -> json.put("onesignal", id) }
    getFirebaseToken()?.let { token -> json.put("push_token", token) }

    val flow: String

    // A stored Google token, even an expired one, only selects this flow; a new ID token is
    // fetched and replaces it before login.
    if (gToken.isNotEmpty()) {
        flow = "g"
        // Locking on GoogleAuthentication lets only one thread at a time run the Google silent
        // sign-in; others wait here.
        val token = synchronized(GoogleAuthentication) {
            try {
                val client = GoogleAuthentication.getSignInClient(this)
                logBreadcrumb(Exception("Attempting GoogleSignInClient.silentSignIn"))
                val task = client.silentSignIn()
                // Waits up to 30 seconds. A timeout or failed task makes await throw, which the
                // catch below logs before the block yields null.
                val account = Tasks.await(task, 30, TimeUnit.SECONDS)
                val statusCode = (task.exception as? ApiException)?.statusCode
                val successful = task.isSuccessful

                if (successful && account != null) {
                    logBreadcrumb(Exception("GoogleSignInClient.silentSignIn succeeded"))
                    return@synchronized account.idToken
                }

                // A successful task without an account is logged as an exception. Status codes
                // treated as expected are only logged as warnings, so routine sign-outs do not
                // flood the error log.
                if (successful)
                    logException(Exception("GoogleSignInClient.silentSignIn returned null"))
                else if (statusCode != 8 && !GoogleAuthentication.isExpectedStatusCode(statusCode, null))
                    logException(Exception("GoogleSignInClient.silentSignIn failed: $statusCode - ${GoogleAuthentication.describeStatusCode(statusCode, null)}", task.exception))
                else
                    logWarning(Exception("GoogleSignInClient.silentSignIn failed: $statusCode", task.exception))
            } catch (t: Throwable) {
                logWithPriority(5, t)
            }

            null
        } ?: run {
            // Every early return counts the latch down first, otherwise threads waiting on it
            // would block.
            silentSignInLatch.countDown()
            log("Google silent sign in end for $failedEndpoint")
            return false
        }
        // The fresh ID token replaces the stored one, so the next attempt starts from the latest
        // token.
        defaultPrefs().putString(
            "userProfileKeyGoogleToken",
            token
        )
        json.put("auth_type", "google")
        json.put("auth_token", token)
        userId.takeIf { it.isNotEmpty() }?.let { json.put("auth_id", it) }
        userEmail.takeIf { it.isNotEmpty() }?.let { json.put("email", it) }
    } else if (bToken.isNotEmpty()) {
        flow = "fb"
        // A null token from silentSignIn ends the attempt the same way as the Google branch,
        // releasing the latch and returning false.
        val token =
            silentSignIn() ?: run {
                silentSignInLatch.countDown()
                log("Google silent sign in end for $failedEndpoint")
                return false
            }
        defaultPrefs().putString("userProfileKeyFacebookToken", token)
        json.put("auth_type", "facebook")
        json.put("auth_token", token)
        userId.takeIf { it.isNotEmpty() }?.let { json.put("auth_id", it) }
        userEmail.takeIf { it.isNotEmpty() }?.let { json.put("email", it) }
    } else {
        // With neither social token nor stored password hash there is nothing to sign in with, so
        // the attempt fails without a network call.
        if (hash.isNotEmpty()) {
            flow = "email"
            json.put("email", userEmail).put("password", hash)
        } else {
            silentSignInLatch.countDown()
            logException(Exception("User has no authentication data, endpoint $failedEndpoint"))
            return false
        }
    }

    // Read before login because processing the login response may change it; the company check
    // below compares against this earlier value.
    val activeCompanyId = getActiveCompanyId()

    FirestarterK<JSONObject>(
        this,
        "business/users/login",
        jsonToRequestBody(json),
        ServerUrls.apiBaseUrl,
        true,
        true
    ) { networkResult ->
        val userRaw = networkResult.result

        // Only a 200 status with a body counts; any other response leaves signedIn false.
        if (userRaw != null && networkResult.status == 200) {
            processJsonResponse(userRaw, updateUi = false)

            // A company fetch is needed only in the company flow, or in the main flavour without a
            // micro app for users holding ROLE_BUSINESS. Every other user counts as signed in once
            // the login response is processed.
            if (!isCompanyFlow() && (!isMainAppFlavor() || hasMicroApp() || "ROLE_BUSINESS" !in defaultPrefs().getStringSet("prefsKeyRoles"))) {
                signedIn.element = true
            } else {
                // The fetch result decides the outcome. In the company flow, the user must still
                // belong to the company that was active before sign-in.
                fetchCompanies(true) { silentSignedIn, failedStatus, companies ->
                    signedIn.element = silentSignedIn

                    // A user who signed in but has left the active company is treated as not
                    // signed in, so the session for that company is not resumed.
                    if (silentSignedIn && isCompanyFlow() && companies?.any { it.id == activeCompanyId } != true) {
                        signedIn.element = false

                        Analytics.logDebug("Silent sign in worked, but user is not part of company $activeCompanyId ID anymore", "#FFC300")
                        return@fetchCompanies
                    }

                    if (silentSignedIn) {
                        if (isCompanyFlow()) {
                            fetchUserDetails(updateAllDetails = true)
                        }
                    } else if (!failedStatus.isNetworkErrorCode) {
                        // Network error codes mean the fetch never reached the server, so only
                        // server-side failures are logged as exceptions.
                        logException(Exception("Silent sign in worked but company fetch failed with status: $failedStatus"))
                    }
                }
            }

            logVerbose("signedIn: ${signedIn.element}")
        }

        // The event is named by flow, for example "Silent g sign in" or "Silent email sign in
        // failed".
        Analytics.logSimpleEvent("Silent $flow sign in${if (signedIn.element) "" else " failed"}")
    }

    // Reads the flag set by the login completion; it stays false if the completion has not set it.
    if (signedIn.element) {
        setCookies()
        silentSignInSuccessTime = System.currentTimeMillis()
    }

    // Counted down only after the cookies are set, so a thread waiting on the latch finds the new
    // session in place.
    silentSignInLatch.countDown()
    log("Silent sign in end for $failedEndpoint")

    if (signedIn.element)
        // Push registration is scheduled with no delay, and only after a successful sign-in.
        scheduleCommand("cmdRegisterPushSubscription", 0L)

    return signedIn.element
}

/**
 * Runs the blocking sign-in on an Anko background thread and calls completion on the UI thread
 * with its result.
 */
fun Context.silentSignInAsync(failedEndpoint: String, completion: (Boolean) -> Unit) {
    doAsync {
        val loggedIn = silentSignInWithStoredCredentials(failedEndpoint)

        uiThread {
            completion.invoke(loggedIn)
        }
    }
}
