/*
 * Places one media item on the canvas, replacing the existing element, without a picking flow.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media

internal class ObtainLicenseMediaAction(
    private val activity: DesignEditorActivity,
    private val media: Media
) : () -> Unit {
    override fun invoke() {
        activity.placeSelectedPhotos(media, flow = null, replaceExisting = true)
    }
}
