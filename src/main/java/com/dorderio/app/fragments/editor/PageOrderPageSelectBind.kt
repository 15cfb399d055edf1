/*
 * Binds a page cell: when it is the selected page, it shows a preview, sets a status message and
 * asks the project to ping for that page.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.show
import com.dorderio.invitations.R
import com.squareup.picasso.RequestCreator
import app.core.AppLogger
import app.core.args
import app.core.isActive
import kotlinx.android.synthetic.main.fragment_page_order.*
import app.model.Page

class PageOrderPageSelectBind(
    private val position: Int,
    private val modification: (Recycler<Page>, RequestCreator) -> Unit,
    private val item: Page
) : (PageOrder, Boolean) -> Unit {
    override fun invoke(o: PageOrder, cachedOnly: Boolean) {
        // Cache-only binds, other positions and an inactive fragment are all skipped.
        if (!cachedOnly && o.currentPage == position && o.isActive) {
            // argEditorCurrentPage is one-based, so a value of 3 matches position 2.
            if (position == (o.args.getInt("argEditorCurrentPage") - 1)) {
                o.args.getString("argPreviewUrl")?.takeIf { it.isNotEmpty() }?.let { localPath ->
                    o.loadImage(localPath, o.ivPage, modification = modification)
                }
            }

            (o.tvStatus)?.setText(if (AppLogger.isOnline(o.activity)) R.string.generating_design_preview else R.string.please_check_your_connection)
            o.tvStatus?.show()

            // Returns early if the activity is gone; the page number is passed one-based.
            o.project.pingAndNotifyForPage(o.activity ?: return, position + 1, item)
        }
    }
}
