/*
 * Sets the current page from a plain page number returned by the web view. It then runs the same
 * follow-up as FetchCurrentPageResult: readiness flags, the update event, a delayed history check
 * and button updates. Unlike that class, an unparsable result is ignored with no retry.
 */
package com.dorderio.app.activity.main

import app.callbacks2.Analytics
import com.dorderio.app.model.Event
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.parseIntegerPlain

internal class GetCurrentPageResult(private val activity: DesignEditorActivity, private val fromRefreshPageInfo: Boolean, private val fromMoveToPage: Boolean) :
        Function1<String, Unit> {
    override fun invoke(result: String) {
        val currentPage = result.trim().parseIntegerPlain()

        if (currentPage != null) {
            // The number is taken as given, with no range check against the project's pages.
            activity.currentPage = currentPage

            if (fromRefreshPageInfo) {
                activity.keepPagesOnFetch = false
                activity.editorNotReady = false
                Event("cmdHidePageOrderProgress").post(0L)
            }

            Event("cmdUpdateCurrentPage", project = activity.project, number = activity.currentPage, flag = fromMoveToPage).post(0L)

            if (fromMoveToPage) {
                if (activity.backgroundChanged)
                    runAfterDelay(1000L, CompareStoredHistoryVersion(activity))
            }

            activity.updateDownloadAndPrintButtons()
            activity.updateEditorActions()

            if (activity.backgroundChanged)
                activity.startPrintFlow()
        }
    }
}
