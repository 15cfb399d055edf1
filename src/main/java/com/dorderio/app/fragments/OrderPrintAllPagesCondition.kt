/*
 * Passes for share or print only when the selection count equals the page count, such as 4 of 4,
 * and Action.ORDER_PRINT.condition accepts the project with false.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.widget.Action
import org.json.JSONObject

object OrderPrintAllPagesCondition : (Project, JSONObject?, ExportFlow, List<*>) -> Boolean {
    override fun invoke(project: Project, config: JSONObject?, flow: ExportFlow, selectedPages: List<*>) =
            (flow == ExportFlow.SHARE || flow == ExportFlow.PRINT) && selectedPages.size == project.pages.size &&
            Action.ORDER_PRINT.condition(project, config, false)
}
