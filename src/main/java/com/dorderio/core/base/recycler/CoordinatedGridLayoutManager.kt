/*
 * A GridLayoutManager tied to a Recycler: context and span count are read from it once, at
 * construction, it is held only weakly, and layout runs through Recycler.runSafely.
 */
package com.dorderio.core.base.recycler

import android.annotation.SuppressLint
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

@SuppressLint("WrongConstant")
open class CoordinatedGridLayoutManager(recycler: Recycler<*>, orientation: Int = LinearLayoutManager.VERTICAL) :
    GridLayoutManager(recycler.activity2, recycler.spanCount, orientation, false) {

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
