/*
 * Runs after the delay set by LoadPreviewCallback and pings for the current page only if the
 * activity is still running.
 */
package com.dorderio.app.activity.main

import app.model.Page

internal class LoadPreviewPingAction(
    private val activity: DesignEditorActivity,
    private val editor: DesignEditorActivity,
    private val projectPage: Page
) : () -> Unit {
    override fun invoke() {
        if (activity.isRunning)
            activity.project?.pingAndNotifyForPage(editor, activity.currentPage, projectPage)
    }
}
