/*
 * Passes whenever the project is a raw PDF and isPdfFreeFlavor holds, regardless of flow, config
 * or selected pages.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfFreeFlavor
import org.json.JSONObject

object FreeRawPdfCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
        project.isRawPdf && isPdfFreeFlavor
}
