package app.recycler.decor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.core.logThrowable
import app.display.dpToPxInt
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference

/**
 * The scroll listener a [Recycler] adds to its list. While the list flings, the image requests
 * tagged with the list (the default tag of Recycler.loadImage) are paused, so the rows flying past
 * do not load; they resume once the list is dragged or comes to rest. Subclasses add their own
 * reactions; [owner] is held weakly and is null once collected.
 */
open class RecyclerDecoration<T>(owner: T) : RecyclerView.OnScrollListener() {
    private val ownerRef = WeakReference(owner)

    val owner: T? get() = ownerRef.get()

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        try {
            val tag: Any = recyclerView.hashCode()
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) Picasso.get().pauseTag(tag)
            else Picasso.get().resumeTag(tag)
        } catch (t: Throwable) {
            logThrowable(5, t)
        }
    }
}

/** The helper RecyclerListFragment creates: the same scroll handling as [RecyclerDecoration]. */
open class RecyclerHelper<T>(owner: T) : RecyclerDecoration<T>(owner)

/**
 * A smooth scroller that brings the target item to the top (or start) of the list, not just into
 * view.
 */
open class RecyclerSmoothScroller(recycler: Recycler<*>) : LinearSmoothScroller(recycler.recyclerView.context) {
    override fun getVerticalSnapPreference(): Int = SNAP_TO_START

    override fun getHorizontalSnapPreference(): Int = SNAP_TO_START

    /** A little faster than the default 25 ms per inch. */
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float = 15f / displayMetrics.densityDpi
}

/** The scroller lists that scroll by themselves (BusinessLogosFragment) install: snaps to the start too. */
open class RecyclerScrollListener(recycler: Recycler<*>) : RecyclerSmoothScroller(recycler)

/**
 * Span sizes of a grid [Recycler]: full span rows (headers, footers, empty state) take every
 * column, the others take [Recycler.getItemSpan] columns, clamped to 1..spanCount.
 */
open class RecyclerSpanSizeLookup(recycler: Recycler<*>) : GridLayoutManager.SpanSizeLookup() {
    private val recyclerRef = WeakReference<Recycler<*>>(recycler)

    override fun getSpanSize(position: Int): Int {
        val recycler = recyclerRef.get() ?: return 1
        val spanCount = recycler.spanCount.coerceAtLeast(1)
        return try {
            if (recycler.isFullSpanAt(position)) spanCount
            else recycler.getItemSpan(position).coerceIn(1, spanCount)
        } catch (t: Throwable) {
            logThrowable(5, t)
            1
        }
    }
}

/** Releases a row's resources (its holder's close()) when the list recycles it. */
open class RecyclerListener(recycler: Recycler<*>) : RecyclerView.RecyclerListener {
    private val recyclerRef = WeakReference<Recycler<*>>(recycler)

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (recyclerRef.get() == null) return
        (holder as? RecyclerViewHolder<*>)?.close()
    }
}

/** Gives each row the elevation its [Recycler] asks for (Recycler.getItemElevation, 0 by default). */
open class RecyclerItemDecoration(recycler: Recycler<*>) : RecyclerView.ItemDecoration() {
    private val recyclerRef = WeakReference<Recycler<*>>(recycler)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val recycler = recyclerRef.get() ?: return
        val elevation = recycler.getItemElevation(view)
        if (ViewCompat.getElevation(view) != elevation)
            ViewCompat.setElevation(view, elevation)
    }
}

/** Whether the list lays its items out vertically (the default for unknown layout managers). */
private fun RecyclerView.isVerticalList(): Boolean = when (val lm = layoutManager) {
    is LinearLayoutManager -> lm.orientation == RecyclerView.VERTICAL
    is StaggeredGridLayoutManager -> lm.orientation == RecyclerView.VERTICAL
    else -> true
}

/** Column count of the list: the span count of grids, else 1. */
private fun RecyclerView.columns(): Int = when (val lm = layoutManager) {
    is GridLayoutManager -> lm.spanCount
    is StaggeredGridLayoutManager -> lm.spanCount
    else -> 1
}

/**
 * Thin divider lines between the rows of a vertical list, drawn from [startInsetDp] dp (past the
 * row icons) to the right edge. The last row gets none.
 */
open class DividerDecoration(recycler: Recycler<*>, private val startInsetDp: Int = 0) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply {
        color = 0x1F000000
        style = Paint.Style.FILL
    }
    private val thickness = 1.dpToPxInt.coerceAtLeast(1)
    private val recyclerRef = WeakReference<Recycler<*>>(recycler)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1)
            outRect.bottom = thickness
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (recyclerRef.get() == null) return
        val inset = startInsetDp.dpToPxInt
        val rtl = ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL
        val left = parent.paddingLeft + if (rtl) 0 else inset
        val right = parent.width - parent.paddingRight - if (rtl) inset else 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= state.itemCount - 1) continue
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin + child.translationY.toInt()
            c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), (top + thickness).toFloat(), paint)
        }
    }
}

/**
 * Extra space of [bottomDp] dp after the last row, so a floating button or bar over the list
 * leaves it readable when scrolled to the end.
 */
open class PaddingItemDecoration(recycler: Recycler<*>, private val bottomDp: Int) : RecyclerView.ItemDecoration() {
    private val recyclerRef = WeakReference<Recycler<*>>(recycler)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (recyclerRef.get() == null) return
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        // Every row of the last line of a grid gets it.
        val columns = parent.columns()
        val lastLineStart = state.itemCount - 1 - (state.itemCount - 1) % columns
        if (position >= lastLineStart) {
            if (parent.isVerticalList()) outRect.bottom += bottomDp.dpToPxInt
            else outRect.right += bottomDp.dpToPxInt
        }
    }
}

/**
 * Even spacing: [margin] px between the list edges and the rows, [marginBetween] px between rows
 * and columns.
 */
open class SpacingItemDecoration(
    recycler: Recycler<*>,
    private val margin: Int,
    private val marginBetween: Int = margin
) : RecyclerView.ItemDecoration() {
    constructor(recycler: Recycler<*>, margin: Float, marginBetween: Int = margin.toInt()) : this(recycler, margin.toInt(), marginBetween)

    private val recyclerRef = WeakReference<Recycler<*>>(recycler)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (recyclerRef.get() == null) return
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val columns = parent.columns().coerceAtLeast(1)
        val column = when (val lp = view.layoutParams) {
            is GridLayoutManager.LayoutParams -> lp.spanIndex
            is StaggeredGridLayoutManager.LayoutParams -> lp.spanIndex
            else -> position % columns
        }
        val first = position < columns
        val last = position >= state.itemCount - columns
        val half = marginBetween / 2
        if (parent.isVerticalList()) {
            outRect.left = if (column == 0) margin else half
            outRect.right = if (column == columns - 1) margin else marginBetween - half
            outRect.top = if (first) margin else half
            outRect.bottom = if (last) margin else marginBetween - half
        } else {
            outRect.top = if (column == 0) margin else half
            outRect.bottom = if (column == columns - 1) margin else marginBetween - half
            outRect.left = if (first) margin else half
            outRect.right = if (last) margin else marginBetween - half
        }
    }
}

/**
 * The empty-state row of a list: a text that tells why the list is empty (tap it to refresh).
 * Implemented by the empty-state view holders of RecyclerActivity and RecyclerListFragment2.
 */
interface EmptyStateView {
    val textView: TextView?

    /** Shows the list's message for its empty state (its emptyMessageRes), when it has one. */
    fun onItemSelected(position: Int) {
        (this as? RecyclerViewHolder<*>)?.recycler?.emptyMessageRes?.takeIf { it != 0 }?.let { textView?.setText(it) }
    }

    /** Empties the message. */
    fun clear() {
        textView?.text = null
    }

    fun onRecycled() {
        clear()
    }
}
