/*
 * Passes only in the convert flow, when isPdfFlavor is false and the project is not already a PDF,
 * provided the project is PDF-editable and the download flag holds.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isPdfFlavor
import org.json.JSONObject

object ConvertToPdfCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
            !isPdfFlavor && !project.isPdf && flow == ExportFlow.CONVERT && project.isPdfEditable &&
            config.getBooleanOrTrue("function_download_file")
}
