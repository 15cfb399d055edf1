/*
 * Handles the confirm button of the change-template reset dialog by opening PickTemplateActivity
 * with the project and the current page as extras. Which extras are sent depends on the loaded
 * restricted template and on isCompanyFlow. In the company flow without a multipage restricted
 * template, only the log line runs.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.fragments.PickTemplateFlow
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.intentWith
import com.dorderio.core.util.toJsonString
import app.core.AppLogger
import app.core.args

class PageOrderChangeTemplateConfirm(private val order: PageOrder) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        AppLogger.logInfo("PageOrder: Change template reset msg confirmed")

        val rt = order.restrictedTemplate

        // A null template fails this check and falls through to the next branch.
        if (rt?.isMultipage == true) {
            // Extras are built before the activity is looked up
            val pairs = arrayOf<Pair<String, Any?>>(
                "argProject" to order.project.toJsonString(),
                "argEditorCurrentPage" to (order.args.getInt("argEditorCurrentPage")),
                "index" to order.currentPage,
                "argRestrictions" to order.restrictions.toString(),
                "argRestrictedTemplate" to order.restrictedTemplate!!.toJsonString(),
                "argShowSet" to isCompanyFlow,
                "argPickTemplateFlowType" to if (order.activity is ContainerActivity) PickTemplateFlow.CHANGE_TEMPLATE else PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
            )
            // Both branches use request code 9100, so the result comes back under the same code
            // whichever extras were sent.
            order.startActivityForResult(
                order.activity?. intentWith<PickTemplateActivity>(*pairs), 9100
            )
        } else if (!isCompanyFlow) {
            // These are the same extras as above without the restriction, template and set
            // entries. The flow type is CHANGE_TEMPLATE when hosted in ContainerActivity and
            // EDITOR_CHANGE_TEMPLATE otherwise.
            val pairs = arrayOf<Pair<String, Any?>>(
                "argProject" to order.project.toJsonString(),
                "argEditorCurrentPage" to (order.args.getInt("argEditorCurrentPage")),
                "index" to order.currentPage,
                "argPickTemplateFlowType" to if (order.activity is ContainerActivity) PickTemplateFlow.CHANGE_TEMPLATE else PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
            )
            order.startActivityForResult(
                order.activity?. intentWith<PickTemplateActivity>(*pairs), 9100
            )
        }
    }
}
