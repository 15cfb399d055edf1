/*
 * Once a brand kit context is chosen, opens VideoEditorActivity for the given video project,
 * passing id2, the context and argUseInEditorAfterUploadToBrandKit set to true.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.ViewUtils
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.VideoProject
import com.dorderio.dynamic.VideoEditorActivity

class OpenVideoEditorForBrandKit(private val activity: DesignEditorActivity, private val project: VideoProject) : (BrandKitContext) -> Unit {
    override fun invoke(brandKitContext: BrandKitContext) {
        ViewUtils.startActivity(
            activity,
            VideoEditorActivity::class.java,
            "argProjectId" to project.id2,
            "argBrandKitContext" to brandKitContext.ordinal,
            "argUseInEditorAfterUploadToBrandKit" to true
        )
    }
}
