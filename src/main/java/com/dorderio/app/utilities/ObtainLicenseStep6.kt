/*
 * Shows a generic request error and ends the flow by passing a null list to callback.
 */
package com.dorderio.app.utilities

import android.app.Activity
import app.model.BrandKitItem

internal class ObtainLicenseStep6(private val callback: (Activity, List<BrandKitItem>?) -> Unit) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        activity.showRequestError()

        callback(activity, null)
    }
}
