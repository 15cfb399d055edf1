/*
 * Adds an image picked from the gallery as an overlay to a video project.
 * `ImageProvider.fetchImage` is tried first, and any result it gives goes straight to
 * `handleVideoUri`. If it gives nothing, the intent's content is copied into a temporary upload
 * file, and the progress message shows the file name as soon as it is known. The file is then
 * parsed as an SVG on a background thread, and on success its path goes to `handleUri` with type
 * "svg". Every failure path dismisses the progress dialog, and dismissing it finishes the
 * activity.
 */
package com.dorderio.app

import app.callbacks2.Analytics
import com.dorderio.app.utilities.getUploadTempFile
import com.dorderio.app.utilities.parseSvg
import com.dorderio.app.utilities.SvgSource
import com.dorderio.core.util.ImageProvider
import org.jetbrains.anko.doAsync
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.setProgressMessage
import com.dorderio.invitations.R
import com.pixplicity.sharp.Sharp
import org.jetbrains.anko.uiThread
import app.display.getStringWithArgs

class ImageOverlayRedirectActivity : VideoProjectRedirectActivity() {
    override val isSelectingFromGallery = true
    override val permissionRationaleRes
        get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images
    override val isVideoTrimmingEnabled
        get() = false
    override val isAddToVideoAllowed = true

    override fun handleFile() {
        Analytics.logSimpleEvent("Add image overlay to sampleApp project")

        ImageProvider.fetchImage(intent, this@ImageOverlayRedirectActivity, R.string.loading) { fetchResult ->
            if (fetchResult != null) {
                handleVideoUri(fetchResult.uri, null)
            } else {
                showProgress(R.string.loading)
                // Because of this listener, each later dismissal of the dialog, including those
                // done by `dismissProgress2` on failure, also ends the activity.
                progressDialog?.setOnDismissListener {
                    finish()
                }

                // `getUploadTempFile` can return null, which leads to the generic error toast in
                // the else branch.
                val outFile = getUploadTempFile()
                if (outFile != null) {
                    fileFrom(
                        intent, outFile,
                        deleteExistingFiles = true,
                        acquiredFileName = { name ->
                            progressDialog?.apply {
                                // This is skipped when `progressDialog` is null.
                                setProgressMessage(
                                    getStringWithArgs(
                                        R.string.fetching_file_s,
                                        name
                                    )
                                )
                            }
                        }
                    ) { file, _ ->
                        if (file != null) {
                            // Parsing runs off the main thread, and `uiThread` brings the outcome
                            // back to the UI thread together with the activity.
                            doAsync {
                                // The file is only accepted if it can be parsed as an SVG
                                if (parseSvg(SvgSource(Sharp.loadFile(file))) != null) {
                                    uiThread { activity ->
                                        if (activity.isProgressShowing())
                                            activity.handleUri(file.path, "svg")
                                    }
                                } else {
                                    uiThread { activity ->
                                        if (activity.dismissProgress2())
                                            activity.iToastRes(R.string.we_could_not_process_your_request_at_this_time)
                                    }
                                }
                            }
                        } else if (dismissProgress2()) {
                            iToastRes(R.string.the_selected_file_seems_to_be_missing)
                        }
                    }
                } else {
                    if (dismissProgress2())
                        iToastRes(R.string.we_could_not_process_your_request_at_this_time)
                }
            }
        }
    }
}
