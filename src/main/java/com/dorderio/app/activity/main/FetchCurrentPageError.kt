/*
 * Retries the current-page request with the same flags whenever fetching fails; the error itself
 * is ignored.
 */
package com.dorderio.app.activity.main

internal class FetchCurrentPageError(private val activity: DesignEditorActivity, private val fromRefreshPageInfo: Boolean, private val fromMoveToPage: Boolean) :
        Function1<Throwable, Unit> {
    override fun invoke(ignore: Throwable) {
        activity.requestCurrentPage(fromRefreshPageInfo, fromMoveToPage)
    }
}
