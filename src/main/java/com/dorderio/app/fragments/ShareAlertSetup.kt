/*
 * Sets up the three buttons of the share dialog from values captured at construction. Continue
 * hands the item, package and formats to ShareContinueAction, and resize hands the page size and
 * first selected page to ShareResizeAction. Cancel is wired to ShareCancelAction, which does
 * nothing.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal class ShareAlertSetup(
    private val options: ExportOptions,
    private val item: ExportOptions.ShareItem,
    private val packageName: String,
    private val supportedFormats: Array<Format>,
    private val predefinedSize: DownloadProjectService.PageSize,
    private val firstSelectedPageIndex: Int
) : (AlertBuilder<*>) -> Unit {
    override fun invoke(ab: AlertBuilder<*>) {
        ab.positiveButton(R.string.action_continue, ShareContinueAction(options, item, packageName, supportedFormats))
        ab.neutralPressed(R.string.resize, ShareResizeAction(predefinedSize, options, firstSelectedPageIndex))
        ab.negativeButton(android.R.string.cancel, ShareCancelAction)
    }
}
