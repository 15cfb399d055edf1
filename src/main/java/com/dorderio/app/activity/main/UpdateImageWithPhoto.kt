/*
 * Updates an image element on the editor with a picked photo's base64 data, choosing the payload
 * shape from the target.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import org.json.JSONObject

class UpdateImageWithPhoto(
    private val flow: MediaPickingFlow?,
    private val photo: Media,
    private val base64: String,
    private val editor: DesignEditorActivity,
    private val justLicensed: Boolean,
    private val base64UploadId: String?
) : (DesignEditorActivity) -> Unit {

    override fun invoke(activity: DesignEditorActivity) {
        // Background targets (the EDITOR_BACKGROUND flow or a photo replacing the "background" id)
        // get a flat base_64 object; others nest it under source with keep_box_size true.
        activity.updateImageElement(
            photo,
            editor,
            flow,
            justLicensed,
            base64UploadId,
            if (flow == MediaPickingFlow.EDITOR_BACKGROUND || photo.willReplaceSvgId == "background")
                JSONObject().put("base_64", base64)
            else
                JSONObject().put("source", JSONObject().put("base_64", base64)).put("keep_box_size", true)
        )
    }

}
