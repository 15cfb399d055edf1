/*
 * Passes only in the share flow when hasAnyAppAccess holds, the project is not a raw PDF, and the
 * config's function_share_file flag, not the download flag, allows it.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.hasAnyAppAccess
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object MainActionCondition12 : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
            (flow == ExportFlow.SHARE && hasAnyAppAccess && project.isNotRawPdf &&
                    config.getBooleanOrTrue("function_share_file"))
}
