/*
 * Opens a video received by intent without gallery selection or trimming: handleFile logs an
 * analytics event, fetches the video with a loading message, and passes its URI and source as
 * suggested name to handleVideoUri.
 */
package com.dorderio.app

import com.dorderio.core.util.VideoProvider
import com.dorderio.invitations.R
import app.callbacks2.Analytics

class VideoSegmentRedirectActivity : VideoProjectRedirectActivity() {

    override val isSelectingFromGallery get() = false

    override val isVideoTrimmingEnabled get() = false

    override fun handleFile() {
        Analytics.logSimpleEvent("Open video in sampleApp")

        VideoProvider.fetchVideo(intent, this, R.string.loading, true) {
            handleVideoUri(it?.uri, it?.source)
        }
    }

    override val permissionRationaleRes: Int
        get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos
}
