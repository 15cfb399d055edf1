package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isPdfFreeFlavor
import org.json.JSONObject

object EditableShareOrDownloadCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    /**
     * Share or download of an editable project; the last clause rejects exactly the raw-PDF,
     * PDF-free case FreeRawPdfCondition accepts.
     */
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
        (flow == ExportFlow.SHARE || flow == ExportFlow.DOWNLOAD) && project.isPdfEditable &&
        config.getBooleanOrTrue("function_download_file") && (!project.isRawPdf || !isPdfFreeFlavor)
}
