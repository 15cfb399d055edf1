/*
 * Smooth scroller whose vertical target area ends above the toolbar height, so an item scrolled
 * into view is not hidden behind the toolbar. Horizontal scrolling, or no layout manager, gives a
 * distance of 0. The recycler is held weakly, and a toolbar height of 0 is used once it is gone.
 */
package app.recycler.decor

import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler
import java.lang.ref.WeakReference

class ToolbarAwareSmoothScroller(recycler: Recycler<*>) : LinearSmoothScroller(recycler.activity2) {
    private val recyclerRef = WeakReference<Recycler<*>>(recycler)

    override fun calculateDyToMakeVisible(view: View, snapPreference: Int) =
        layoutManager?.let { layoutManager ->
            if (layoutManager.canScrollVertically()) {
                val layoutParams = view.layoutParams as RecyclerView.LayoutParams
                val viewStart = layoutManager.getDecoratedTop(view) - layoutParams.topMargin
                val viewEnd = layoutManager.getDecoratedBottom(view) + layoutParams.bottomMargin
                // With height 2000, paddingBottom 0 and a toolbar of 150, items must fit between
                // paddingTop and 1850.
                val boxStart = layoutManager.paddingTop
                // The toolbar overlaps the bottom of the list, so keep items clear of it
                val boxEnd = layoutManager.height - layoutManager.paddingBottom -
                        (recyclerRef.get()?.toolbarActivity2?.getToolbarHeight() ?: 0)

                // LinearSmoothScroller's calculateDtToFit picks the offset that aligns the item's
                // start, end or nearest edge to the box, following snapPreference.
                calculateDtToFit(
                    viewStart,
                    viewEnd,
                    boxStart,
                    boxEnd,
                    snapPreference
                )
            } else 0
        } ?: 0
}
