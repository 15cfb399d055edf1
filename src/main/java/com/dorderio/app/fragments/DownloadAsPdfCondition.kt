/*
 * Download-or-print predicate for projects that are neither PDF-editable nor raw PDFs, gated by
 * the function_download_file config flag; the selected pages play no part in the result.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object DownloadAsPdfCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    /**
     * Same rule as DownloadAsJpgCondition and DownloadNotEditableCondition; editable projects are
     * excluded.
     */
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
            (flow == ExportFlow.DOWNLOAD || flow == ExportFlow.PRINT) && !project.isPdfEditable && project.isNotRawPdf &&
            config.getBooleanOrTrue("function_download_file")
}
