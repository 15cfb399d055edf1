/*
 * Acts on a PDF page-count lookup only while the progress indicator is showing. A null count
 * dismisses progress and shows a request error. Any other value schedules the import through
 * schedulePdfImport.
 */
package com.dorderio.app.utilities

import android.net.Uri
import com.dorderio.core.activity.ToolbarActivity

internal class ImportPdfPageCountCallback(
    private val thisImportPdf: ToolbarActivity,
    private val onSchedule: () -> Unit,
    private val pathOrUrl: String,
    private val uri: Uri,
    private val pageCount: Int?
) : (Int?) -> Unit {
    override fun invoke(pageCount: Int?) {
        if (thisImportPdf.isProgressShowing()) {
            if (pageCount == null) {
                thisImportPdf.dismissProgress2()
                showRequestError(thisImportPdf)
            } else {
                // The qualified this passes the pageCount given at construction, not the invoked
                // argument.
                schedulePdfImport(onSchedule, thisImportPdf, pathOrUrl, uri, this@ImportPdfPageCountCallback.pageCount)
            }
        }
    }
}
