/*
 * Resize-button callback that applies the predefined page size to the project and then finishes
 * the activity.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import com.dorderio.app.network.DownloadProjectService

internal class ShareResizeAction(
    private val predefinedSize: DownloadProjectService.PageSize,
    private val options: ExportOptions,
    private val firstSelectedPageIndex: Int
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // applyTo receives the index plus one, so index 0 becomes 1; it runs before finish, and
        // finish is skipped when the activity is null.
        predefinedSize.applyTo(options.activity, options.project(), firstSelectedPageIndex + 1)
        options.activity?.finish()
    }
}
