/*
 * Handles the positive answer to the change-template dialog by opening PickTemplateActivity for a
 * result under REQUEST_CHANGE_TEMPLATE, with the serialized project and the current page as
 * extras. When the template is restricted, the extras also carry the restrictions, the serialized
 * restricted template and the company-flow flag. When it is not restricted, the picker opens only
 * outside the company flow.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import app.core.AppLogger
import com.dorderio.app.utilities.ViewUtils
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.fragments.PickTemplateFlow
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.core.util.toJsonString

class ChangeTemplateConfirmed(private val activity: DesignEditorActivity) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        AppLogger.logInfo("Editor: Change template reset msg confirmed")
        val restrictedTemplate = activity.restrictedTemplate
        // Comparing with true sends a null restrictedTemplate to the else branch, just as a
        // template that is not restricted goes there.
        if (restrictedTemplate?.isRestricted() == true) {
            // The page goes out twice: once as argEditorCurrentPage and once as a zero-based
            // index, so page 3 gives index 2. A null project makes the !! throw here.
            ViewUtils.startActivityForResult(
                activity,
                PickTemplateActivity::class.java,
                DesignEditorActivity.REQUEST_CHANGE_TEMPLATE,
                "argProject" to activity.project!!.toJsonString(),
                "argEditorCurrentPage" to activity.currentPage,
                "index" to activity.currentPage - 1,
                "argRestrictions" to activity.restrictions.toString(),
                "argRestrictedTemplate" to activity.restrictedTemplate!!.toJsonString(),
                "argShowSet" to isCompanyFlow,
                "argPickTemplateFlowType" to PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
            )
        } else {
            // In the company flow, when the template is not restricted, confirming only logs and
            // opens nothing.
            if (!isCompanyFlow) {
                ViewUtils.startActivityForResult(
                    activity,
                    PickTemplateActivity::class.java,
                    DesignEditorActivity.REQUEST_CHANGE_TEMPLATE,
                    "argProject" to activity.project!!.toJsonString(),
                    "argEditorCurrentPage" to activity.currentPage,
                    "index" to activity.currentPage - 1,
                    "argPickTemplateFlowType" to PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
                )
            }
        }
    }
}
