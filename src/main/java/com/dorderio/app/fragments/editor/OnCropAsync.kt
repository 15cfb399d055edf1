/*
 * Runs in the background to get a frame of the part at its start time, for cropping. A thumbnail
 * from VideoProvider is tried first and the assembly service is the fallback. The result, possibly
 * null, is passed to OnCropActivityLaunch on the UI thread.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.core.util.VideoProvider
import com.dorderio.dynamic.VideoAssemblyService
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class OnCropAsync(
    private val thisOnCrop: VideoPart
) : (AnkoAsyncContext<VideoParts>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<VideoParts>) {
        // The part must have a file; a null one throws here.
        val file = thisOnCrop.file!!

        val path = file.path
        var frame: File? = VideoProvider.createThumbnail(path, thisOnCrop.startTime)
        if (frame == null) {
            // Used only when the thumbnail is null, and it requires a non-null path.
            frame = VideoAssemblyService.getImageForThumbnail(thisOnCrop.path!!, thisOnCrop.startTime)
        }

        it.uiThread(OnCropActivityLaunch(frame, thisOnCrop))
    }
}
