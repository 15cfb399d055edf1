/*
 * Binds a fixed asset list to a result callback, so a UI-thread task needs only the activity.
 */
package com.dorderio.app.utilities

import android.app.Activity
import app.model.BrandKitItem

internal class LicenseAssetsCallback(
    private val callback: (Activity, List<BrandKitItem>?) -> Unit,
    private val assets: List<BrandKitItem>
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        callback(activity, assets)
    }
}
