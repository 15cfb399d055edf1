/*
 * Hosts a folder-screen fragment inside a recycler row. When the row is attached, the holder waits
 * for it to be laid out, creates the fragment for folderScreen and puts it into the inflated
 * folders container, through the parent fragment or, without one, through the activity. After a
 * delay it lets the row wrap its content. close() removes that fragment again and pins the row
 * height so the list keeps its size. Two SparseBooleanArrays keyed by the fragment's hashCode let
 * a close() cancel an attach still waiting for its delay, and make an attach that starts during a
 * close() do nothing.
 */
package com.dorderio.app.fragments

import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dorderio.app.Screen
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getLastScreen
import com.dorderio.core.util.inflateLayout
import com.dorderio.invitations.R
import app.core.isAlive
import app.core.logDebug
import app.core.logThrowable

abstract class FoldersViewHolder<T>(
    recycler: Recycler<T>?,
    view: View
) : RecyclerViewHolder<T>(recycler, view, false) {

    companion object {
        /**
         * Screens whose fragments can contain a folders row; findHolder searches only these.
         */
        val folderScreens = listOf(Screen.USER_PDFS, Screen.USER_PROJECTS, Screen.BRAND_KIT_IMAGES, Screen.BRAND_KIT_LOGOS, Screen.BRAND_KIT_ICONS, Screen.BRAND_KIT_TEXTS)

        /** Finds the folders holder currently shown in the recycler of the given fragment, if any. */
        fun findHolder(screenFragment: ScreenFragment): FoldersViewHolder<*>? =
            if (screenFragment.screen in folderScreens && screenFragment.isAlive) {
                val recyclerView = (screenFragment as? Recycler<*>)?.recyclerView
                // The tag set in init marks the folders row, so this finds it among the list's
                // child views.
                val view = recyclerView?.findViewWithTag<View>("FOLDERS_VIEW_EXECUTE_LAYOUT_CHANGES_IMMEDIATELY")
                view?.let { recyclerView.findContainingViewHolder(it) } as? FoldersViewHolder<*>
            } else
                null
    }

    /**
     * Fragment hashCodes whose attach is still waiting for its delayed step; close() deletes an
     * entry to cancel that step.
     */
    private val attaching = SparseBooleanArray()
    /**
     * Fragment hashCodes being removed by close(); entries are put and deleted inside that call,
     * and onViewAttached does nothing while any exists.
     */
    private val detaching = SparseBooleanArray()

    /** One instance per holder, so adding it again to the same lifecycle is ignored. */
    private val closeOnDestroy = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) close() }

    init {
        recycler?.setupItemMargins(view)
        view.tag = "FOLDERS_VIEW_EXECUTE_LAYOUT_CHANGES_IMMEDIATELY"
    }

    /**
     * Nothing is bound from the item: the row's content is the fragment shown in onViewAttached.
     */
    override fun bindItem(position: Int, item: T) = Unit

    abstract val folderScreen: Screen

    /**
     * Called with the newly created fragment before it is added to the container.
     */
    abstract fun showFolders(fragment: ScreenFragment): ScreenFragment

    override fun onViewAttached() {
        if (detaching.size() != 0)
            return

        val layout = itemView as ViewGroup

        if (layout.childCount == 0)
            layout.inflateLayout(R.layout.folders_container, true)
        // A row brought back by a scroll is laid out by the list alone, which holds its layout request
        // back: one is asked for, so that the folders are shown again once it is laid out.
        layout.post { layout.requestLayout() }

        layout.onLaidOutInRecycler {
            if (detaching.size() != 0)
                return@onLaidOutInRecycler

            // A new fragment is made on each attach, and its hashCode is the key in both arrays.
            val fragment = folderScreen.create()
            val code = fragment.hashCode()

            attaching.put(code, true)

            logDebug("Attaching folders $code in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")

            try {
                // close() removes all child views, so the container is inflated again if a close
                // ran since the first check.
                if (layout.childCount == 0)
                    layout.inflateLayout(R.layout.folders_container, true)

                showFolders(fragment)

                val parentFragment = recycler?.fragment as? ScreenFragment
                // The rows outlive no view of the screen: the folders go with it, or its back stack
                // would restore them before their row exists.
                parentFragment?.viewLifecycleOwner?.lifecycle?.addObserver(closeOnDestroy)
                // Without a parent screen fragment, the activity hosts the folders.
                if (parentFragment != null)
                    parentFragment.showFragment(fragment, R.id.foldersContainer, animate = false)
                else
                    recycler?.toolbarActivity2?.addFragment(fragment, R.id.foldersContainer, animate = false)

                runDelayed {
                    // A close() in between deletes the code, so only an attach that was not
                    // cancelled switches the row to WRAP_CONTENT, which releases the height that
                    // close() pinned.
                    if (attaching[code]) {
                        layout.layoutParams.height = WRAP_CONTENT
                        layout.requestLayout()

                        logDebug("Attached folders $code in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")

                        attaching.delete(code)
                    } else
                        try {
                            // Attachment was cancelled by a detach in the meantime, so drop the fragment again
                            recycler?.fragment?.childFragmentManager?.beginTransaction()?.remove(fragment)?.commitNowAllowingStateLoss()
                                ?: recycler?.toolbarActivity2?.removeFragment(fragment)
                            logDebug("Stopped attaching folders $code in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")
                        } catch (e: Throwable) {
                            logThrowable(6, e)
                        }
                }
            } catch (e: Throwable) {
                logThrowable(6, e)
            }
        }
    }

    override fun close() {
        (recycler?.fragment?.childFragmentManager ?: recycler?.toolbarActivity2?.supportFragmentManager)?.let { fm ->
            val fragment = fm.getLastScreen { it.screen == folderScreen }

            // The detaching entry makes a nested close() for the same fragment return at once.
            if (fragment != null && !detaching[fragment.hashCode()]) {
                detaching.put(fragment.hashCode(), true)
                // Cancels a pending attach of this fragment, so its delayed step removes the
                // fragment instead of resizing the row.
                attaching.delete(fragment.hashCode())

                logDebug("Detaching folders ${fragment.hashCode()} in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")

                try {
                    fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
                } catch (e: Throwable) {
                    logThrowable(6, e)
                }

                // The height is pinned before the views go: a row 600 px tall stays 600 px, so the
                // list does not jump. A row not yet measured (height 0) gets MATCH_PARENT instead.
                itemView.layoutParams.height = if (itemView.height > 0) itemView.height else MATCH_PARENT
                (itemView as? ViewGroup)?.removeAllViews()

                logDebug("Detached folders ${fragment.hashCode()} in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")

                detaching.delete(fragment.hashCode())
            }
        }
    }
}
