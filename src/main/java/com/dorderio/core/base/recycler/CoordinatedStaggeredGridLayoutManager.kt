/*
 * A StaggeredGridLayoutManager tied to a Recycler: span count is read from it once, at
 * construction, it is held only weakly, and layout runs through Recycler.runSafely.
 */
package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import java.lang.ref.WeakReference

open class CoordinatedStaggeredGridLayoutManager(recycler: Recycler<*>, orientation: Int = LinearLayoutManager.VERTICAL) :
    StaggeredGridLayoutManager(recycler.spanCount, orientation) {

    private val recyclerRef = WeakReference(recycler)

    private val recycler: Recycler<*>?
        get() = recyclerRef.get()

    /**
     * The recycler parameter is RecyclerView's, shadowing the private property.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        Recycler.runSafely { super.onLayoutChildren(recycler, state) }
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        // Ignores recyclerView and state; does nothing once the Recycler is collected or
        // smoothScroller is null.
        recycler?.apply {
            smoothScroller?.let {
                it.targetPosition = position
                startSmoothScroll(it)
            }
        }
    }
}
