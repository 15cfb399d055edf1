/*
 * Opens a gallery image as a segment of a video project, passing the fetched result's uri to
 * `handleVideoUri`, or null when `ImageProvider.fetchImage` gives no result.
 */
package com.dorderio.app

import app.callbacks2.Analytics
import com.dorderio.core.util.ImageProvider
import com.dorderio.invitations.R

class ImageSegmentRedirectActivity : VideoProjectRedirectActivity() {
    override val isSelectingFromGallery = true
    override val permissionRationaleRes
        get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images
    override val isVideoTrimmingEnabled
        get() = false

    override fun handleFile() {
        Analytics.logSimpleEvent("Open image segment in sampleApp")

        ImageProvider.fetchImage(intent, this@ImageSegmentRedirectActivity, R.string.loading) { fetchResult ->
            handleVideoUri(fetchResult?.uri, null)
        }
    }
}
