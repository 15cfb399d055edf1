/*
 * Passes for download or print of a project that is neither PDF-editable nor a raw PDF, when the
 * download flag holds.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object DownloadNotEditableCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
            (flow == ExportFlow.DOWNLOAD || flow == ExportFlow.PRINT) && !project.isPdfEditable &&
            project.isNotRawPdf &&
            config.getBooleanOrTrue("function_download_file")
}
