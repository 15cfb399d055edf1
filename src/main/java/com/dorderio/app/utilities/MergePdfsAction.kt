/*
 * Callback taking a success flag: on failure it may show a request error; on success it either
 * logs a merge event tagged with from and starts the credit-checked PDF download for the projects,
 * or fetches credit through MergePdfsCreditCallback.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import app.display.getBoolean
import app.display.getDefaultPreferences
import app.callbacks2.Analytics
import app.callbacks2.CreditPdfDownloader

internal class MergePdfsAction(private val thisMergePdfs: ToolbarActivity, private val projects: List<Project>, private val from: String) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (!success) {
            // The error is shown only when dismissProgress2 returns true.
            if (thisMergePdfs.dismissProgress2())
                thisMergePdfs.showRequestError()
        } else {
            // Merging is free if the user may download PDFs for free; otherwise credit is fetched first
            if (canDownloadFreePdf() || getBoolean(getDefaultPreferences(), "prefsKeyFreePdfDownloads")) {
                if (thisMergePdfs.dismissProgress2()) {
                    Analytics.logEvent("merge pdf", mapOf("from" to from))
                    CreditPdfDownloader(thisMergePdfs, projects, null).checkCreditAndDownload()
                }
            } else if (thisMergePdfs.isProgressShowing()) {
                // Progress is left showing here, and MergePdfsCreditCallback gets the same
                // activity, projects and from.
                fetchCredit(thisMergePdfs, MergePdfsCreditCallback(thisMergePdfs, projects, from))
            }
        }
    }
}
