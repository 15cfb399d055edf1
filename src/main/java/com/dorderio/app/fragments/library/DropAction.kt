/*
 * Completes moving an item into another folder once the server replies. On success it moves the
 * item between the per-folder cached lists by briefly switching rootFolderId and emptying
 * folderStack, then puts both back. On failure it shows a load error. Either way the name field
 * becomes editable again and the view is refreshed.
 */
package com.dorderio.app.fragments.library

import com.dorderio.core.base.recycler.Recycler
import app.model.BrandKitItem
import app.network.NetworkResult

internal class DropAction(val vh: BrandKitElements<BrandKitItem>.ElementViewHolder, val elements: BrandKitElements<BrandKitItem>, val originallyShownFolderId: Long, val item: BrandKitItem, val newFolderId: Long, val clone: BrandKitItem) : Function1<NetworkResult<*>, Unit> {
    override fun invoke(result: NetworkResult<*>) {
        vh.setNameEditable(true)

        if (result.result != null) {
            val showingFolder = elements.folderId
            // Copied before clearing so the same stack can be restored at the end.
            val stack = elements.folderStack.toList()
            elements.folderStack.clear()

            // Switch the root folder temporarily to move the item between the cached folder lists
            val rootFolder = elements.folderId
            elements.rootFolderId = originallyShownFolderId
            elements.removeItem2(item, true)

            elements.rootFolderId = newFolderId
            elements.getItems2()?.run {
                // Keeps order, e.g. clone.order 3 against orders 1, 2, 5 gives index 2, so the
                // item goes before 5; if no order is larger, it is appended.
                val insertionIndex = indexOfFirst { clone.order < it.order }
                if (insertionIndex > -1)
                    add(insertionIndex, item)
                else
                    add(item)
            }

            elements.rootFolderId = rootFolder
            elements.folderStack.addAll(stack)
            if (showingFolder == newFolderId) {
                elements.refreshItems()
                elements.retryOrUpdate()
            }
        } else {
            elements.showLoadError(true)
        }

        (elements.parentFragment as? Recycler<*> ?: elements).refreshView()
    }
}
