/*
 * Resolves the current page from a page id returned by the web view. The id is matched against the
 * project's pages, and currentPage is set to the 1-based index of the match. Any unparsable id,
 * missing project or unmatched id sends the request out again with the same flags.
 */
package com.dorderio.app.activity.main

import app.callbacks2.Analytics
import com.dorderio.app.model.Event
import com.dorderio.core.base.runAfterDelay
import app.core.logError

internal class FetchCurrentPageResult(private val activity: DesignEditorActivity, private val fromRefreshPageInfo: Boolean, private val fromMoveToPage: Boolean) :
        Function1<String, Unit> {
    override fun invoke(result: String) {
        val currentPageId = try {
            // A parse failure is logged and yields null, which matches no page and triggers the
            // retry below.
            result.trim().toLong()
        } catch (t: Throwable) {
            logError(t)
            null
        }

        val project = activity.project
        val currentPageIndex = project?.pages?.indexOfFirst {
            it.id == currentPageId
        }

        if (currentPageIndex != null && currentPageIndex > -1) {
            // A match at list index 2 gives currentPage 3.
            activity.currentPage = currentPageIndex + 1

            if (fromRefreshPageInfo) {
                // A refresh also marks the editor ready and hides the page-order progress.
                activity.keepPagesOnFetch = false
                activity.editorNotReady = false
                Event("cmdHidePageOrderProgress").post(0L)
            }

            Event("cmdUpdateCurrentPage", project = activity.project, number = activity.currentPage, flag = fromMoveToPage).post(0L)

            if (fromMoveToPage) {
                if (activity.backgroundChanged)
                    // A move with a changed background compares the stored history version one
                    // second later.
                    runAfterDelay(1000L, CompareStoredHistoryVersion(activity))
            }

            activity.updateDownloadAndPrintButtons()
            activity.updateEditorActions()

            if (activity.backgroundChanged)
                activity.startPrintFlow()
        } else {
            activity.requestCurrentPage(fromRefreshPageInfo, fromMoveToPage)
        }
    }
}
