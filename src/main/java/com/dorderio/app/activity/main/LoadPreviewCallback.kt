/*
 * Runs after a page preview load. On failure it pings for the page again; on success it pings only
 * for PDF projects created without opening, after a one-second delay.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.runAfterDelay
import app.model.Page

internal class LoadPreviewCallback(
    private val editor: DesignEditorActivity,
    private val projectPage: Page
) : (DesignEditorActivity, Boolean) -> Unit {
    override fun invoke(activity: DesignEditorActivity, success: Boolean) {
        if (!success)
            // Uses the passed activity's current page but notifies the editor given at
            // construction.
            activity.project?.pingAndNotifyForPage(editor, activity.currentPage, projectPage)
        else
            activity.project?.let { project ->
                if (project.isPdf && project.isCreatedWithoutOpening)
                    runAfterDelay(1000L, LoadPreviewPingAction(activity, editor, projectPage))
            }
    }
}
