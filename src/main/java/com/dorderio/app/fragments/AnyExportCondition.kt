/*
 * Export predicate that always returns true and ignores all four of its arguments.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import org.json.JSONObject

object AnyExportCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) = true
}
