/*
 * Passes for share or download of a project that is not a raw PDF and has hasPagesWithoutImages,
 * when isAnimationEnabled and the download flag also hold; the selected pages are ignored.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isAnimationEnabled
import org.json.JSONObject

object DownloadAsMp4Condition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
            (flow == ExportFlow.SHARE || flow == ExportFlow.DOWNLOAD)
            && project.hasPagesWithoutImages && project.isNotRawPdf && isAnimationEnabled &&
            config.getBooleanOrTrue("function_download_file")
}
