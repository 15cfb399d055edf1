/*
 * Runs after the editor returns a new image id. It stores the id on the media item and handles the
 * item by kind: uploadable photos start an upload, and subscription or paid items with purchase
 * data are replaced and recorded. It then opens the layers panel for the id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import app.core.AppLogger

internal class AddImageSuccessHandler(
    private val photo: Media,
    private val activity: DesignEditorActivity,
    private val flow: MediaPickingFlow?,
    private val base64UploadId: String
) : (String) -> Unit {
    override fun invoke(untrimmedId: String) {
        // The id can arrive wrapped in double quotes, so "abc" becomes abc before it is used.
        val imageId = untrimmedId.trim('"')
        photo.willReplaceSvgId = imageId
        AppLogger.logInfo("Added image: ${imageId} (not trimmed: $untrimmedId) ${photo.paid} ${photo.priceCodeOrCredits} ${photo.purchaseJson != null}")

        // Only the first matching case runs, and media that matches none of them still reaches
        // openAddLayers.
        when {
            photo.isUploadable -> {
                activity.uploadPhoto(photo, flow ?: MediaPickingFlow.EDITOR_IMAGE)

                activity.updateToolbarButtons()

                activity.backgroundIds.remove(base64UploadId)
            }
            photo.includedInSubscription && photo.purchaseJson != null -> {
                activity.replaceImage(photo)
                activity.addPaidMedia(photo, flow, true)
            }
            photo.paid && photo.purchaseJson != null -> {
                activity.replaceImage(photo)
                activity.registerMedia(photo, imageId, true)
            }
        }

        activity.openAddLayers(imageId)
    }
}
