/*
 * Export predicate that passes only for share or download with exactly one selected page, and only
 * while isVideoOrDorderioEdition holds.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isVideoOrDorderioEdition
import org.json.JSONObject

object AddImageSegmentCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    /**
     * The project and config are ignored, and an empty or multi-page selection fails.
     */
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
        (flow == ExportFlow.SHARE || flow == ExportFlow.DOWNLOAD) && selectedPages.size == 1 && isVideoOrDorderioEdition
}
