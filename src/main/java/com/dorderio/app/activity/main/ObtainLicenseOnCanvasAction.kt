/*
 * Places only the first licensed media item through the given picking flow, replacing the existing
 * element; an empty list places nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media

internal class ObtainLicenseOnCanvasAction(
    private val activity: DesignEditorActivity,
    private val licensed: List<Media>,
    private val flow: MediaPickingFlow
) : () -> Unit {
    override fun invoke() {
        licensed.firstOrNull()?.let { media ->
            activity.placeSelectedPhotos(media, flow = flow, replaceExisting = true)
        }
    }
}
