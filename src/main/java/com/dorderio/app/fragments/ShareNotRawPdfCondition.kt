/*
 * Passes only in the share flow for projects that are not raw PDFs, when the function_share_file
 * flag holds; the pages and selection are ignored.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object ShareNotRawPdfCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
        flow == ExportFlow.SHARE && !project.isRawPdf && config.getBooleanOrTrue("function_share_file")
}
