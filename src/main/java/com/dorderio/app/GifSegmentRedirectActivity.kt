/*
 * Copies a shared file into the upload temp location, decodes it as an image to confirm it is
 * readable, and passes its URI to handleVideoUri from VideoProjectRedirectActivity. Gallery
 * selection and trimming are switched on for that flow.
 */
package com.dorderio.app

import app.core.toUri
import com.dorderio.app.utilities.getUploadTempFile
import com.dorderio.core.util.fetch
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.loadFile
import com.dorderio.core.util.setProgressMessage
import com.dorderio.invitations.R
import app.callbacks2.Analytics
import app.display.getStringWithArgs

class GifSegmentRedirectActivity : VideoProjectRedirectActivity() {
    override val isSelectingFromGallery = true
    override val isVideoTrimmingEnabled = true

    override fun handleFile() {
        Analytics.logEvent("Open GIF segment in ExampleApp")

        showProgress(R.string.loading)
        // A null destination ends the flow with an error toast and no fetch.
        val dest = getUploadTempFile()
        if (dest != null) {
            fileFrom(intent, dest, true, acquiredFileName = {
                progressDialog?.setProgressMessage(getStringWithArgs(R.string.fetching_file_s, it))
            }) { file, inaccessibleExternalPath ->
                if (file != null) {
                    // Decoding the file checks that it is a readable image before handing it on
                    if (isProgressShowing())
                        // Decoding starts only if the user has not dismissed the progress dialog
                        // in the meantime.
                        loadFile(file).fetch(this) { _, bmp ->
                            if (bmp != null) {
                                // The bitmap was needed only to prove the file decodes, so it is
                                // freed right away.
                                bmp.recycle()
                                handleVideoUri(file.toUri(), inaccessibleExternalPath)
                            } else if (isRunning) {
                                iToastRes(R.string.we_could_not_process_your_request_at_this_time)
                            }
                        }
                } else if (isRunning) {
                    iToastRes(R.string.the_selected_file_seems_to_be_missing)
                }
            }
        } else if (isRunning) {
            iToastRes(R.string.we_could_not_process_your_request_at_this_time)
        }
    }

    override val permissionRationaleRes: Int
        get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos
}
