/*
 * Runs on the UI thread once the cached SVG has been read. It closes the print action, then shows
 * a non-cancelable prompt, built by DesignEditorActivityRestoreAlert, asking whether to restore
 * the unsaved changes or discard them.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.test.editor
import com.dorderio.core.util.createAlertCompat
import com.dorderio.core.util.showNonCancelableAlert
import com.dorderio.invitations.R
import app.model.Page

internal class DesignEditorActivityRestoreHistory(
    private val version: Int,
    private val owner: DesignEditorActivity,
    private val svg: String,
    private val page: Page
) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        activity.closePrintAction()

        if (showNonCancelableAlert(
                activity.createAlertCompat(
                    R.string.this_design_has_unsaved_changes_from_the_last_time_you_worked_on_it_etc,
                    R.string.restore_previous_changes_q,
                    DesignEditorActivityRestoreAlert(version, owner, activity, svg, page)
                ),
                editor.button.restore.key,
                editor.button.discard.key
            ) != null
        ) {
            // The page id is added as soon as the prompt is shown, before the user picks a button,
            // so choosing discard still leaves the id in the set.
            activity.changedElementIds.add(page.id)
        }
    }
}
