/*
 * Continues a PDF merge once the page count arrives, but only if dismissProgress2 reports true. A
 * non-null count logs a "merge pdf" download with its origin, then starts the credit check and
 * download for all projects. A null count shows a request error.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import app.callbacks2.Analytics
import app.callbacks2.CreditPdfDownloader

internal class MergePdfsCountCallback(private val thisMergePdfs: ToolbarActivity, private val projects: List<Project>, private val from: String) : (Int?) -> Unit {
    override fun invoke(pageCount: Int?) {
        if (thisMergePdfs.dismissProgress2()) {
            // The count's value is not used further; only null versus non-null matters.
            if (pageCount != null) {
                Analytics.logDownload("merge pdf", from)
                CreditPdfDownloader(thisMergePdfs, projects, null).checkCreditAndDownload()
            } else
                showRequestError(thisMergePdfs)
        }
    }
}
