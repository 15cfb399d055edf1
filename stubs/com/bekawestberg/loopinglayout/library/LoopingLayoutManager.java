// Replacement for the loopinglayout library's layout manager (com.bekawestberg.loopinglayout),
// not the library itself, written from this app's calls: lays the items out in one row (or
// column) that never ends, the first item following the last, in either scroll direction.
package com.bekawestberg.loopinglayout.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class LoopingLayoutManager extends RecyclerView.LayoutManager {
    private final int orientation;
    /** Adapter position of the first laid out view, and its start edge relative to the padding. */
    private int anchorPosition = 0;
    private int anchorOffset = 0;

    public LoopingLayoutManager(Context context, int orientation) {
        this.orientation = orientation;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == RecyclerView.HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == RecyclerView.VERTICAL;
    }

    @Override
    public void scrollToPosition(int position) {
        anchorPosition = position;
        anchorOffset = 0;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        if (getChildCount() > 0) {
            View first = getChildAt(0);
            anchorPosition = getPosition(first);
            anchorOffset = start(first) - startLimit();
        }
        anchorPosition = Math.floorMod(anchorPosition, count);
        detachAndScrapAttachedViews(recycler);

        int edge = startLimit() + anchorOffset;
        int position = anchorPosition;
        while (edge < endLimit()) {
            int next = end(addAt(recycler, position, edge, true));
            if (next == edge)
                break; // items of no size would never fill the row
            edge = next;
            position = (position + 1) % count;
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    /** Moves the views by delta, all of it, fills the gap that opens and recycles what left. */
    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (getChildCount() == 0 || count == 0 || delta == 0)
            return 0;
        if (orientation == RecyclerView.HORIZONTAL)
            offsetChildrenHorizontal(-delta);
        else
            offsetChildrenVertical(-delta);

        View last = getChildAt(getChildCount() - 1);
        while (end(last) < endLimit() && end(last) > start(last))
            last = addAt(recycler, (getPosition(last) + 1) % count, end(last), true);
        View first = getChildAt(0);
        while (start(first) > startLimit() && end(first) > start(first))
            first = addAt(recycler, Math.floorMod(getPosition(first) - 1, count), start(first), false);

        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (end(child) <= startLimit() || start(child) >= endLimit())
                removeAndRecycleView(child, recycler);
        }
        return delta;
    }

    /** Adds the view for position with its start (atEnd) or its end (!atEnd) at edge. */
    private View addAt(RecyclerView.Recycler recycler, int position, int edge, boolean atEnd) {
        View view = recycler.getViewForPosition(position);
        if (atEnd)
            addView(view);
        else
            addView(view, 0);
        measureChildWithMargins(view, 0, 0);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        int width = getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
        int height = getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin;
        int size = orientation == RecyclerView.HORIZONTAL ? width : height;
        int across = orientation == RecyclerView.HORIZONTAL ? height : width;
        int from = atEnd ? edge : edge - size;
        if (orientation == RecyclerView.HORIZONTAL)
            layoutDecoratedWithMargins(view, from, getPaddingTop(), from + size, getPaddingTop() + across);
        else
            layoutDecoratedWithMargins(view, getPaddingLeft(), from, getPaddingLeft() + across, from + size);
        return view;
    }

    private int start(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return orientation == RecyclerView.HORIZONTAL ? getDecoratedLeft(view) - params.leftMargin : getDecoratedTop(view) - params.topMargin;
    }

    private int end(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return orientation == RecyclerView.HORIZONTAL ? getDecoratedRight(view) + params.rightMargin : getDecoratedBottom(view) + params.bottomMargin;
    }

    /** Without clipping to the padding, items show in the padding too, so they fill it. */
    private int startLimit() {
        if (!getClipToPadding())
            return 0;
        return orientation == RecyclerView.HORIZONTAL ? getPaddingLeft() : getPaddingTop();
    }

    private int endLimit() {
        if (!getClipToPadding())
            return orientation == RecyclerView.HORIZONTAL ? getWidth() : getHeight();
        return orientation == RecyclerView.HORIZONTAL ? getWidth() - getPaddingRight() : getHeight() - getPaddingBottom();
    }
}
