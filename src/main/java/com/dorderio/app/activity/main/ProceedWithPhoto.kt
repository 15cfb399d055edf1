/*
 * Continues after a photo is picked. It refreshes the UI, then either forwards the photo to the
 * panel fragment as a new event or hides the pull-out picker. In both cases it then expands the
 * app bar and places the photo.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.core.base.refreshUi

internal class ProceedWithPhoto(
    private val photo: Media,
    private val event: Event,
    private val activity: DesignEditorActivity
) : () -> Unit {
    override fun invoke() {
        refreshUi()

        // Replacing an SVG element or setting a background goes through the panel. The event
        // string is the SVG id, or "background" when there is no id.
        if (photo.willReplaceSvgId != null || event.flow == MediaPickingFlow.EDITOR_BACKGROUND) {
            val panel = activity.panelFragment
            panel?.run {
                // This is posted only when panelFragment is non-null. Inside run, hashCode() is
                // the panel's own hash code, not this object's.
                Event(
                    command = event.command,
                    string = photo.willReplaceSvgId ?: "background",
                    number = hashCode(),
                    media = photo,
                    flow = event.flow
                ).post(0L)
            }
        } else {
            activity.hidePullOutPicker()
        }

        activity.setAppBarExpanded(true)
        // A null flow makes the !! throw here.
        activity.placeSelectedPhotos(photo, event.flow!!)
    }
}
