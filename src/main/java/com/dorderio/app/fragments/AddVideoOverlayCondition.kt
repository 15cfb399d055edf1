/*
 * Export predicate for share or download that also needs isVideoOrDorderioEdition, plus either a
 * single selected page or the animation checks used by DownloadAsMp4Condition.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isAnimationEnabled
import com.dorderio.app.utilities.isVideoOrDorderioEdition
import org.json.JSONObject

object AddVideoOverlayCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    /**
     * Inside the parentheses && binds tighter than ||, so one selected page passes on its own;
     * with three selected pages and isAnimationEnabled false, the result is false.
     */
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
        (flow == ExportFlow.SHARE || flow == ExportFlow.DOWNLOAD) && (selectedPages.size == 1 || project.hasPagesWithoutImages &&
                project.isNotRawPdf && isAnimationEnabled && config.getBooleanOrTrue("function_download_file")) &&
        isVideoOrDorderioEdition
}
