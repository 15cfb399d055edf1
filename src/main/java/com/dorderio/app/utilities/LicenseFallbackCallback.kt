/*
 * Handles a license lookup that returned nothing on the UI thread: it shows a request error, then
 * reports null to the callback.
 */
package com.dorderio.app.utilities

import android.app.Activity
import app.model.BrandKitItem

internal class LicenseFallbackCallback(
    private val callback: (Activity, List<BrandKitItem>?) -> Unit
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        activity.showRequestError()
        callback(activity, null)
    }
}
