/*
 * Adapts one object to two framework callbacks, casting target, position and payload differently
 * for each. After an async inflation, target is used as a Pager and payload as a tab setup block,
 * and the view goes to inflateTabView. After a popup menu click, target is used as ProjectFolders
 * and payload as the NavigationItem at position. Each path casts unconditionally, so a listener
 * registered for the other use throws ClassCastException.
 */
package com.dorderio.app.fragments

import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import com.dorderio.core.base.Pager
import com.dorderio.core.util.createAlertCompatForFragment
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import app.core.isUsable
import app.model.NavigationItem

class CallbackListener(val target: Any, val position: Int, val payload: Any) : PopupMenu.OnMenuItemClickListener,
    AsyncLayoutInflater.OnInflateFinishedListener {
    override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
        (target as Pager).inflateTabView(position, view, parent as ViewGroup, payload as Pager.(View) -> Unit)
    }

    override fun onMenuItemClick(it: MenuItem): Boolean {
        val folders: ProjectFolders = target as ProjectFolders
        val item: NavigationItem = payload as NavigationItem

        when (it.itemId) {
            R.id.edit_name -> {
                if (folders.isUsable()) {
                    // The holder is looked up at position plus one. If that row is not currently
                    // bound, or is not a ProjectFolders.ViewHolder, edit mode is silently skipped.
                    val holder = folders.recyclerView.findViewHolderForAdapterPosition(1 + position + 0)

                    if (holder is ProjectFolders.ViewHolder)
                        holder.setEditMode(true)
                }
            }
            R.id.delete -> {
                folders.createAlertCompatForFragment(
                    R.string.are_you_sure_you_would_like_to_remove_this_resource_q,
                    onSubmit = ProjectFoldersOptionsCallback(folders, item)
                ).showAlertWithButtonDescriptions()
            }
        }

        return true
    }
}
