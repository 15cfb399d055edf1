/*
 * Counterpart of the not-editable download predicates: it passes only in download, not print, for
 * an editable project that is not a raw PDF, with the download flag set.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object DownloadEditableCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
            flow == ExportFlow.DOWNLOAD && project.isPdfEditable && project.isNotRawPdf &&
            config.getBooleanOrTrue("function_download_file")
}
