/*
 * Export predicate for converting an editable project, gated by the function_download_file config
 * flag.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isPdfFreeFlavor
import org.json.JSONObject

object ConvertCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    /**
     * && binds tighter than ||, so either the convert flow or a raw PDF under isPdfFreeFlavor in
     * any flow passes the first clause; both later checks must still hold.
     */
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
            (flow == ExportFlow.CONVERT || project.isRawPdf && isPdfFreeFlavor) && project.isPdfEditable &&
            config.getBooleanOrTrue("function_download_file")
}
