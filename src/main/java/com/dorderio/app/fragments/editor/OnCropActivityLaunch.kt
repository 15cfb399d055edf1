/*
 * Runs on the UI thread with the extracted video frame and opens the image cropper on it. The crop
 * window is seeded from the part's current crop area and sized to the part's base size. A missing
 * frame shows a can't-process toast instead.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.invitations.R
import com.theartofdev.edmodo.cropper.CropImage
import com.dorderio.core.util.toFileUri
import app.display.getString
import java.io.File
import app.core.isActive

internal class OnCropActivityLaunch(
    private val file: File?,
    private val thisOnCrop: VideoPart
) : (VideoParts) -> Unit {
    override fun invoke(it: VideoParts) {
        // Nothing happens once the fragment is inactive, including no toast.
        if (it.isActive) {
            if (file != null) {
                val cropImageBuilder = CropImage.activity(file.toFileUri())
                // Cropper options as configured for video frames
                cropImageBuilder.options.allowRotation = false
                cropImageBuilder.options.allowFlipping = false
                // The cropper does not produce a cropped image file; only the crop selection
                // matters here.
                cropImageBuilder.options.noOutputImage = true
                cropImageBuilder.setMinCropResultSize(40, 40)
                // Requests output at the part's base width and height so the crop coordinates
                // match the part.
                cropImageBuilder.setRequestedSize(thisOnCrop.baseWidth, thisOnCrop.baseHeight)
                // Opens with the part's current crop so re-cropping starts from the previous
                // choice.
                cropImageBuilder.options.initialCropWindowRectangle = thisOnCrop.cropArea
                cropImageBuilder.options.cropMenuCropButtonTitle = getString(R.string.action_crop)

                // The result comes back under request code 203, so the result handler must match
                // that code; without an activity nothing is launched.
                it.activity?.let { a -> it.startActivityForResult(cropImageBuilder.getIntent(a, CropImageActivity::class.java), 203) }
            } else {
                toastCantProcessRequest(it.activity)
            }
        }
    }
}
