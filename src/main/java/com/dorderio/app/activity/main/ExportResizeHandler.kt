/*
 * Handles the resize choice for export. It applies the predefined page size to the given page of
 * the activity's project, then dismisses the bottom sheet. The project must be non-null: the !!
 * throws before the sheet is dismissed.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.core.util.dismissSafely
import com.google.android.material.bottomsheet.BottomSheetDialog

class ExportResizeHandler(private val predefinedSize: DownloadProjectService.PageSize, private val activity: DesignEditorActivity, private val page: Int, private val bottomSheetDialog: BottomSheetDialog) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        predefinedSize.applyTo(activity, activity.project!!, page)
        bottomSheetDialog.dismissSafely()
    }
}
