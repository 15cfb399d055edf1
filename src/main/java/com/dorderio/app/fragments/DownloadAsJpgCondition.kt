/*
 * Passes for download or print when the project is neither PDF-editable nor a raw PDF and the
 * download flag holds, so share and convert never pass.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object DownloadAsJpgCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
            (flow == ExportFlow.DOWNLOAD || flow == ExportFlow.PRINT) && !project.isPdfEditable && project.isNotRawPdf &&
            config.getBooleanOrTrue("function_download_file")
}
