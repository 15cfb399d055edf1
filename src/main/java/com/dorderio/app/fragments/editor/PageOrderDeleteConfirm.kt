/*
 * Deletes the current page's design after the delete dialog is confirmed.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import com.dorderio.app.utilities.isOfflineWithToast

class PageOrderDeleteConfirm(private val order: PageOrder) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // An out-of-range currentPage, such as 5 with five items, gives null and skips the
        // deletion.
        val item = order.items.getOrNull(order.currentPage)

        if (item != null && !isOfflineWithToast(order.activity)) {
            order.showProgress(0)
            order.deleteDesign(item)
        }
    }
}
