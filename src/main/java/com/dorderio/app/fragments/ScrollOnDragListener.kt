/*
 * Auto-scrolls a RecyclerView while an item is dragged near its top or bottom edge. Each location
 * event stores the drag's screen Y and computes a step from how deep it lies in a 48 dp edge zone.
 * It scrolls once and posts a runnable that repeats every 40 ms until the step is zero or the drag
 * ends. The parent fragment's recycler scrolls when there is one; the given recycler only bounds
 * where a drag counts.
 */
package com.dorderio.app.fragments

import android.os.Handler
import android.os.Looper
import android.view.DragEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.core.isValid
import app.core.logException
import app.display.dpToPxInt
import app.display.setOnApplyWindowInsets
import com.dorderio.core.base.recycler.Recycler
import java.lang.ref.WeakReference

open class ScrollOnDragListener(recycler: Recycler<*>) : View.OnDragListener {

    companion object {
        /**
         * Shared by all instances, so a position written by one listener is read by others; reset
         * to zero when a drag ends.
         */
        private var lastDragY = 0
    }

    /**
     * Set from the window insets in init and added to the bottom scroll zone.
     */
    var bottomInset = 0

    private val recyclerRef = WeakReference(recycler)

    private val scrollRecyclerRef = WeakReference(recycler.fragment?.parentFragment as? Recycler<*> ?: recycler)

    private val scrollZone = dpToPxInt(48)

    private val handler = Handler(Looper.getMainLooper())

    private val scrollRunnable = object : Runnable {
        override fun run() {
            val scrollDelta = computeScrollDelta()

            if (scrollDelta != 0) {
                findScrollView()?.scrollBy(0, scrollDelta)
                handler.postDelayed(this, 40)
            } else {
                handler.removeCallbacks(this)
            }
        }
    }

    /**
     * Example with a 144 px zone: a drag 20 px below the scroll view's top gives 20 - 144 = -124,
     * scrolling up.
     */
    fun computeScrollDelta(): Int {
        val scrollView = findScrollView() ?: return 0

        val containedView = recyclerRef.get()?.let {
            if (it.fragment?.isValid != false) it.recyclerView else null
        } ?: return 0

        val loc = location

        // A drag above or below the given recycler's bounds yields no scroll.
        if (containedView != scrollView) {
            containedView.getLocationOnScreen(loc)
            val containedDragY = lastDragY - loc[1]

            if (containedDragY < 0 || containedView.height < containedDragY)
                return 0
        }

        scrollView.getLocationOnScreen(loc)

        // The position of the drag event relative to the top of the scrolling RecyclerView
        val y = lastDragY - loc[1]

        return when {
            y < scrollZone -> {
                (y - scrollZone)
            }
            // Example: height 1000, zone 144, inset 0; a drag at 900 gives 900 - 1000 + 144 = 44
            // px down.
            y > scrollView.height - (scrollZone + bottomInset) -> {
                (y - scrollView.height + (scrollZone + bottomInset))
            }
            else -> 0
        }
    }

    fun findScrollView(): RecyclerView? {
        val recycler = scrollRecyclerRef.get()?.let {
            if (it.fragment?.isValid != false) it.recyclerView else null
        }
        return recycler
    }

    private val location = IntArray(2)
    private val dragLocation = IntArray(2)

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        if (v != null && event != null && event.action == DragEvent.ACTION_DRAG_LOCATION) {
            try {
                // The screen position of the drag event
                v.getLocationOnScreen(dragLocation)
                lastDragY = dragLocation[1] + event.y.toInt()

                // Removing first keeps at most one scroll runnable pending.
                handler.removeCallbacks(scrollRunnable)

                val scrollDelta = computeScrollDelta()
                if (scrollDelta != 0) {
                    handler.postDelayed(scrollRunnable, 40)
                    findScrollView()?.scrollBy(0, scrollDelta)
                }
            } catch (e: Throwable) {
                logException(6, e)
            }
        } else if (event?.action == DragEvent.ACTION_DRAG_ENDED) {
            lastDragY = 0
            handler.removeCallbacks(scrollRunnable)
        }

        // True only for start and enter, which keeps this view receiving the drag's later events.
        return event?.action == DragEvent.ACTION_DRAG_STARTED || event?.action == DragEvent.ACTION_DRAG_ENTERED
    }

    init {
        // Insets are tracked unless the fragment exists but is not valid.
        if (recycler.fragment == null || recycler.fragment?.isValid == true) {
            recycler.recyclerView.setOnApplyWindowInsets {
                bottomInset = it.systemWindowInsetBottom
            }
        }
    }
}
