/*
 * Export predicate that accepts share, or download and print of an editable project, gated by the
 * download flag.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object ShareOrEditableDownloadCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    /**
     * Share needs nothing more in the inner clause, but the outer !isRawPdf then rejects raw PDFs
     * in every flow; download and print also need an editable project that isNotRawPdf.
     */
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
        (flow == ExportFlow.SHARE || (flow == ExportFlow.DOWNLOAD || flow == ExportFlow.PRINT) && project.isPdfEditable && project.isNotRawPdf) &&
        !project.isRawPdf && config.getBooleanOrTrue("function_download_file")
}
