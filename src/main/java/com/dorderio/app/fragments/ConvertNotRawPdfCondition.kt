package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object ConvertNotRawPdfCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    /**
     * Convert flow for editable, non-raw-PDF projects; unlike ConvertCondition, the raw-PDF,
     * PDF-free case is excluded.
     */
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
            flow == ExportFlow.CONVERT && project.isPdfEditable && !project.isRawPdf &&
            config.getBooleanOrTrue("function_download_file")
}
