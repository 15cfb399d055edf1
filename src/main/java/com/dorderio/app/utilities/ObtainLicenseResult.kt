/*
 * Turns licensed brand kit items into media for the caller. A non-empty result is first added to
 * the brand kit quietly. It is then filtered by the expected type if one is given, converted to
 * media, and given the original media's willReplaceSvgId. A null or empty result reaches the
 * callback as null.
 */
package com.dorderio.app.utilities

import android.app.Activity
import app.model.BrandKitItem
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.Media

internal class ObtainLicenseResult(
        private val callback: (Activity, List<Media>?) -> Unit,
        private val expectingType: BrandKitAssetType?,
        private val media: Media
) : (Activity, List<BrandKitItem>?) -> Unit {
    override fun invoke(activity: Activity, assets: List<BrandKitItem>?) {
        if (!assets.isNullOrEmpty()) {
            activity.addAssetsToBrandKitQuietly(assets)

            // Example: with three items of which one matches, the result holds one media; if none
            // match, it holds all three. The fallback list does not get the willReplaceSvgId copy.
            assets.asSequence()
                    .let { if (expectingType != null) it.filter(LicensedTypeFilter(expectingType)) else it }
                    .map(LicensedToMedia)
                    .toList()
                    .apply { forEach { it.willReplaceSvgId = media.willReplaceSvgId } }
                    // Fall back to all licensed assets when none match the expected type
                    .ifEmpty { assets.map { it.toPhoto() } }
                    .let {
                        callback(activity, it)
                    }
        } else
            callback(activity, null)
    }
}
