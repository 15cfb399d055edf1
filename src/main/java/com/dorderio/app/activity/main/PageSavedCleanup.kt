/*
 * Runs after a page save: it marks an edited page processed and then, when dismissProgress2
 * returns true and an action is pending, runs that action on a clean project, or shows a support
 * toast if no project is loaded. actionOnSave is cleared last in every case, so a pending action
 * runs at most once.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.iToast
import com.dorderio.invitations.R
import app.display.getString
import app.display.getStringWithArgs

class PageSavedCleanup(
    private val wasEdited: Boolean,
    private val owner: DesignEditorActivity
) : (() -> Unit) {
    override fun invoke() {
        if (wasEdited) {
            owner.markPageProcessed()
        }

        if (owner.dismissProgress2())
            owner.actionOnSave?.let {
                if (owner.project != null)
                    owner.doWithCleanProject(it, true)
                else
                    owner.iToast(getStringWithArgs(R.string.something_went_wrong_please_contact_s, getString(R.string.support_at_app_com)))
            }

        owner.actionOnSave = null
    }
}
