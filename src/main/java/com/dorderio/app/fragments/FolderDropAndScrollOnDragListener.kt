package com.dorderio.app.fragments

import android.graphics.Rect
import android.view.DragEvent
import android.view.View
import app.model.FolderAsset
import com.dorderio.app.model.Event
import com.dorderio.app.model.ProjectFolder
import com.dorderio.core.base.recycler.Recycler

/**
 * Scrolls the list while an item is dragged near its edges, and moves the item into the folder
 * it is dropped on: the list hears it as "cmdUpdateParentIdOfElement" with the folder as extra
 * (none for a drop on a back view, which moves the item up a folder).
 */
class FolderDropAndScrollOnDragListener(private val recycler: Recycler<*>) : ScrollOnDragListener(recycler) {

    private val folderList: FolderDragListener?
        get() = recycler as? FolderDragListener ?: recycler.fragment?.parentFragment as? FolderDragListener

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        val handled = super.onDrag(v, event)
        event ?: return handled

        when (event.action) {
            DragEvent.ACTION_DRAG_LOCATION -> {
                val target = findChildUnder(event)
                if (folderList?.dragView != target) {
                    folderList?.dragView?.isActivated = false
                    target?.isActivated = true
                    folderList?.dragView = target
                }
            }
            DragEvent.ACTION_DROP -> {
                val item = event.localState ?: return false
                val child = findChildUnder(event) ?: return false
                val holder = recycler.recyclerView.getChildViewHolder(child)
                val target = holder as? FolderDragListener.DragTarget

                if (target?.backView?.let { isUnder(it, event) } == true)
                    Event("cmdUpdateParentIdOfElement", data = item).post()
                else {
                    val folder = target?.parent ?: recycler.items.getOrNull(recycler.toDataPosition(holder.adapterPosition))
                    if (folder != item && (folder is FolderAsset || folder is ProjectFolder))
                        Event("cmdUpdateParentIdOfElement", data = item, extra = folder).post()
                }
                return true
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                folderList?.dragView?.isActivated = false
                folderList?.dragView = null
            }
        }
        return handled
    }

    private fun findChildUnder(event: DragEvent): View? = recycler.recyclerView.findChildViewUnder(event.x, event.y)

    private fun isUnder(view: View, event: DragEvent): Boolean {
        val rect = Rect()
        if (!view.isShown || !view.getGlobalVisibleRect(rect))
            return false
        val origin = IntArray(2).also { recycler.recyclerView.getLocationInWindow(it) }
        return rect.contains(origin[0] + event.x.toInt(), origin[1] + event.y.toInt())
    }
}
