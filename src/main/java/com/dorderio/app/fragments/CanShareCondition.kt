/*
 * Passes only in the share flow when project.canShare is true, and ignores the config and the
 * selected pages.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import org.json.JSONObject

object CanShareCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
        flow == ExportFlow.SHARE && project.canShare
}
