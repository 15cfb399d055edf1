package com.dorderio.app.utilities

import app.callbacks2.Analytics
import app.callbacks2.CreditPdfDownloader
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity

/** After the credit is fetched, merges the projects' PDFs, asking for credit for the locked ones. */
internal class MergePdfsCreditCallback(private val thisMergePdfs: ToolbarActivity, private val projects: List<Project>, private val from: String) : (Int?) -> Unit {
    override fun invoke(credit: Int?) {
        if (!thisMergePdfs.dismissProgress2())
            return
        if (credit == null)
            thisMergePdfs.showRequestError()
        else {
            Analytics.logEvent("merge pdf", mapOf("from" to from))
            CreditPdfDownloader(thisMergePdfs, projects, null).checkCreditAndDownload()
        }
    }
}
