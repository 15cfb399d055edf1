/*
 * Handles the license lookup that follows a payment and dispatches exactly one of three UI-thread
 * outcomes. The "resources" in the response are parsed with LicenseAssetParser. A non-empty list
 * is cached in the brand kit context and delivered. A response that yields no assets is logged and
 * sent to LicenseMissingHandler. A null result goes to LicenseFallbackCallback.
 */
package com.dorderio.app.utilities

import android.app.Activity
import app.core.logError
import app.model.BrandKitItem
import com.dorderio.app.fragments.library.BrandKitContext
import app.network.NetworkResult
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject

internal class LicenseResultHandler(
    private val brandKitContext: BrandKitContext,
    private val asyncContext: AnkoAsyncContext<Activity>,
    private val joPurchase: JSONObject,
    private val paymentResult: NetworkResult<*>,
    private val callback: (Activity, List<BrandKitItem>?) -> Unit,
    private val onError: ((Activity, String, Exception, JSONObject) -> Unit)?,
    private val joParams: JSONObject
) : (NetworkResult<Any>) -> Unit {
    override fun invoke(licenseResult: NetworkResult<Any>) {
        // The cast throws if the result is present but not a JSONObject, and getJSONArray throws
        // if "resources" is absent.
        val joLicenseResult = licenseResult.result as JSONObject?
        val jaLicense = joLicenseResult?.getJSONArray("resources")

        val assets =
            if (joLicenseResult != null && jaLicense != null)
                ArrayList<BrandKitItem>().apply {
                    jaLicense.mapJsonArrayTo(this, LicenseAssetParser)
                }
            else null

        // Example: two parsed resources are cached and delivered. An empty "resources" array has a
        // non-null result, so it takes the missing-license branch.
        if (!assets.isNullOrEmpty()) {
            brandKitContext.addToCache(assets)
            asyncContext.uiThread(LicenseAssetsCallback(callback, assets))
        } else if (licenseResult.result != null) {
            // The message combines the purchase's one_off value with the status and body of both
            // calls, so the log shows the whole exchange.
            val e = Exception("Marketplace license ${joPurchase.getString("one_off")} missing after payment/gateway/stripe/process ${paymentResult.status} - ${paymentResult.result} ### business/marketplace/licences ${licenseResult.status} - ${licenseResult.result}")
            logError(e)
            asyncContext.uiThread(LicenseMissingHandler(onError, "marketplace_license_missing_after_208", e, callback, joParams, paymentResult, asyncContext))
        } else
            asyncContext.uiThread(LicenseFallbackCallback(callback))
    }
}
