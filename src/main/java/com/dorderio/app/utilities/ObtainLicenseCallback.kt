/*
 * Handles the response to a marketplace licence request and turns it into brand kit items or an
 * error path. invoke branches on status and result shape: 208 refetches the existing licence
 * through LicenseResultHandler, and a 2xx JSON object is parsed, cached and checked. Other results
 * go to the ObtainLicenseStep handlers, all scheduled with asyncContext.uiThread. The activity is
 * reread from the context's weak reference each time, since it may be gone by then.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.escapeHtmlIfTag
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toLowerCaseUs
import app.core.logError
import app.core.logThrowable
import app.core.logWarning
import java.net.HttpURLConnection
import org.jetbrains.anko.AnkoAsyncContext
import app.dialogs.Hosts as ServerUrls
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import app.model.BrandKitItem
import app.network.NetworkResult

internal class ObtainLicenseCallback(
    private val asyncContext: AnkoAsyncContext<Activity>,
    private val joPurchase: JSONObject,
    private val joParams: JSONObject,
    private val brandKitContext: BrandKitContext,
    private val callback: (Activity, List<BrandKitItem>?) -> Unit,
    private val onError: ((Activity, String, Exception, JSONObject) -> Unit)?,
    private val expectingType: BrandKitAssetType?,
    private val licenseContentType: String?,
    private val hadLibrary: Boolean
) : (NetworkResult<Any?>) -> Unit {
    companion object {
        /**
         * Stores params under request_params and the raw result under response, then returns the
         * same obj for chaining.
         */
        fun putRequestAndResponse(obj: JSONObject, params: JSONObject, response: NetworkResult<*>): JSONObject =
            obj.put("request_params", params).put("response", response.result)

        /**
         * Opens the feedback form with a screenshot and the failure details, and returns null
         * without doing anything once the activity is no longer referenced.
         */
        fun showFeedback(asyncContext: AnkoAsyncContext<Activity>, obj: JSONObject, response: NetworkResult<*>, reason: String, e: Throwable): Unit? =
            asyncContext.weakRef.get()?.showFeedbackFormAppendingData(
                screenshot = true,
                append = ObtainLicenseFeedback(reason, e, obj, response)
            )
    }

    override fun invoke(response: NetworkResult<Any?>) {
        val status = response.status
        val a = response.result
        when {
            // 208: the licence exists already, so it is fetched by its one-off id
            status == 208 -> if (asyncContext.weakRef.get() != null) {
                FirestarterK<Any>(
                    asyncContext.weakRef.get(),
                    "business/marketplace/licences/${joPurchase.getString("one_off")}",
                    baseUrl = ServerUrls.apiBaseUrl(),
                    callback = LicenseResultHandler(
                        brandKitContext,
                        asyncContext,
                        joPurchase,
                        response,
                        callback,
                        onError,
                        joParams
                    )
                )
            }
            // Reached for 2xx statuses other than 208 with a JSON object result; a 2xx with a null
            // or string result falls through to the next branch.
            status < 300 && a is JSONObject -> {
                try {
                    // A missing info array throws here into the catch below, so no callback is
                    // delivered.
                    val jaInfo = a.getJSONArray("info")
                    val assets =
                        mutableListOf<BrandKitItem>().apply { jaInfo.mapJsonArrayTo(this, LicenseAssetParser) }
                    brandKitContext.addToCache(assets)
                    // Stays true while links are being pinged; a null from a ping suppresses the
                    // UI callback below, and an empty list starts as false.
                    var waitingForLink: Boolean? = assets.isNotEmpty()
                    val wouldBeNiceIfThisWasTheEditorSeeMark = asyncContext.weakRef.get() is EditorActivity
                    var missingSource = false

                    for (asset in assets) {
                        // Once waitingForLink is no longer true, the remaining assets are skipped,
                        // including their missing source check.
                        if (waitingForLink == true) {
                            val url = asset.getSummary(asyncContext.weakRef.get())
                            // An empty summary marks the source missing but leaves waitingForLink
                            // true, so this asset's thumbnail is not pinged.
                            if (url.isNullOrEmpty())
                                missingSource = true
                            else if (wouldBeNiceIfThisWasTheEditorSeeMark)
                                waitingForLink = asyncContext.pingForLinkThatIsGeneratingOnce(url)

                            // The thumbnail is pinged only in the editor, and only after the
                            // summary ping returned false or null.
                            if (waitingForLink != true && wouldBeNiceIfThisWasTheEditorSeeMark) {
                                val thumbUrl = asset.getThumbUrl()
                                if (thumbUrl.isNotEmpty())
                                    waitingForLink = asyncContext.pingForLinkThatIsGeneratingOnce(thumbUrl)
                            }
                        }
                    }
                    // The first matching case wins, so the empty check must precede the type
                    // check: all on an empty list is true.
                    val result = when {
                        assets.isEmpty() -> Pair(
                            "marketplace_api_error_missing_license",
                            Exception("Unexpected marketplace API result (returned 0 licenses) for license $joParams, result ${response.result}")
                        )
                        // Fails only when no asset matches, so a list where one asset matches
                        // passes. Only an IMAGE mismatch gets its own key, and the endpoint is
                        // provider_data.format, else licenseContentType, else vector.
                        expectingType != null && assets.all {
                            BrandKitAssetType.parseType(it.type) != expectingType
                        } -> Pair(
                            if (expectingType == BrandKitAssetType.IMAGE)
                                "marketplace_api_error_wrong_type"
                            else
                                null,
                            Exception("Unexpected marketplace API result (wrong type for item loaded from ${(
                                joPurchase.optJSONObject("provider_data")?.optStringOrNull("format") ?: licenseContentType ?: "vector"
                                )}s endpoint, expecting ${expectingType.toLowerCaseName()} but got ${assets.last().type.toLowerCaseUs()}) for license $joParams, result ${response.result}")
                        )
                        missingSource -> Pair(
                            "marketplace_api_error_missing_source",
                            Exception("Unusable marketplace API result (missing source URL) for license $joParams, result ${response.result}")
                        )
                        else -> Pair(null, null)
                    }

                    result.second?.let {
                        logError(it)
                    }

                    // With waitingForLink null nothing reaches the caller; otherwise an error goes
                    // to ObtainLicenseStep4, a null key becoming the generic one, and success goes
                    // to LicenseAssetsCallback.
                    if (waitingForLink != null) {
                        asyncContext.uiThread(
                            result.second?.let { e -> ObtainLicenseStep4(onError, result.first ?: "marketplace_license_error", e, callback, joParams, response, asyncContext) }
                                ?: LicenseAssetsCallback(callback, assets)
                        )
                    }

                    // Runs whenever parsing succeeded, whether or not the result was an error.
                    if (!hadLibrary)
                        asyncContext.weakRef.get()?.updateUserRoles()
                } catch (t: Throwable) {
                    // A failure before the uiThread call is only logged, so the caller gets
                    // neither callback nor onError.
                    logThrowable(6, t)
                }
            }
            // Any status except 400 and 402 lands here when the earlier branches missed, e.g. a
            // 200 with a null result goes to ObtainLicenseStep6; 400 and 402 go to
            // ObtainLicenseStep3.
            status != HttpURLConnection.HTTP_PAYMENT_REQUIRED && status != HttpURLConnection.HTTP_BAD_REQUEST -> when (a) {
                is JSONObject -> {
                    val e = Exception("payment/gateway/stripe/process failed with ${response.status} - ${response.result} ### params $joParams")
                    logWarning(e)
                    asyncContext.uiThread(ObtainLicenseStep4(onError, "marketplace_license_error", e, callback, joParams, response, asyncContext))
                }
                null ->
                    asyncContext.uiThread(ObtainLicenseStep6(callback))
                else -> {
                    // Drops one surrounding pair of quotes, present on both ends, and passes the
                    // text through escapeHtmlIfTag before it goes into the message.
                    val s = a.toString().removeSurrounding("\"")
                    val e = Exception("payment/gateway/stripe/process failed with ${response.status} - ${s.escapeHtmlIfTag()} ### params $joParams")
                    logWarning(e)
                    asyncContext.uiThread(ObtainLicenseStep5(onError, "marketplace_license_error", e, callback, joParams, response, asyncContext))
                }
            }
            else ->
                asyncContext.uiThread(ObtainLicenseStep3(callback, licenseContentType, response, joParams, onError, asyncContext))
        }
    }
}

/**
 * Extension form of the companion helper, called as obj.putRequestAndResponse(params, response).
 */
fun JSONObject.putRequestAndResponse(params: JSONObject, response: NetworkResult<*>): JSONObject =
    ObtainLicenseCallback.putRequestAndResponse(this, params, response)

/**
 * Extension form of the companion showFeedback, called on the async context itself.
 */
fun AnkoAsyncContext<Activity>.showFeedback(obj: JSONObject, response: NetworkResult<*>, reason: String, e: Throwable): Unit? =
    ObtainLicenseCallback.showFeedback(this, obj, response, reason, e)
