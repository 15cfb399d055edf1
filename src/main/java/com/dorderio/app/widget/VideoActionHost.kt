package com.dorderio.app.widget

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.VideoProject

/**
 * Where a video of a project list goes: to the device, or to the brand kit of [brandKitContext],
 * which keeps videos as MP4.
 */
class VideoActionHost(override val brandKitContext: BrandKitContext?) : VideoAction.VideoActionHost {

    /** The file type the video must be assembled in, or null for the project's own. */
    fun targetFormat(): String? = extensionOverride

    fun extension(project: VideoProject): String? = getVideoExtension(project)
}
