package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isPdfFreeFlavor
import org.json.JSONObject

object ConvertMultiPageCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    /**
     * Same as ConvertCondition but needs at least two pages; a one-page project fails here.
     */
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
            (flow == ExportFlow.CONVERT || project.isRawPdf && isPdfFreeFlavor) && project.isPdfEditable &&
            project.pages.size > 1 && config.getBooleanOrTrue("function_download_file")
}
