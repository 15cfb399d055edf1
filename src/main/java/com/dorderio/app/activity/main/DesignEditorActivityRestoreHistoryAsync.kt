/*
 * Background step of restoring a page version. It reads the page's cached SVG file into a string
 * and posts DesignEditorActivityRestoreHistory with that string to the UI thread.
 */
package com.dorderio.app.activity.main

import app.core.AppLogger
import app.model.Page
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.FileInputStream

internal class DesignEditorActivityRestoreHistoryAsync(
    private val page: Page,
    private val version: Int,
    private val owner: DesignEditorActivity
) : (AnkoAsyncContext<DesignEditorActivity>) -> Unit {
    override fun invoke(async: AnkoAsyncContext<DesignEditorActivity>) {
        try {
            val svg = AppLogger.readStream(FileInputStream(page.svgCacheFile))
            async.uiThread(
                DesignEditorActivityRestoreHistory(version, owner, svg, page)
            )
        } catch (t: Throwable) {
            // A missing or unreadable cache file ends the flow here: the failure is logged with
            // the version, project and page, and no prompt is shown.
            AppLogger.logException(
                Exception("Unable to restore version $version for project ${owner.project} (ID ${owner.projectId}) and design ${page.id}", t)
            )
        }
    }
}
