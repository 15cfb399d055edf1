/*
 * Keeps a title divider in step with a list's scroll position: on each scroll event it reads
 * whether the RecyclerView can still scroll up and applies that to the divider found in the
 * fragment's view.
 */
package com.dorderio.core.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderio.invitations.R;
import app.display.Dimensions;

public final class DividerScrollListener extends RecyclerView.OnScrollListener {
    public final RecyclerListFragment<Object> fragment;

    public DividerScrollListener(RecyclerListFragment<Object> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Direction -1 asks about content above, so this is false only when the list sits at its
        // top; dx and dy go unused.
        boolean canScrollVertically = recyclerView.canScrollVertically(-1);

        View root = fragment.getView();
        View view = root != null ? root.findViewById(R.id.vDividerTitle) : null;

        // The title divider is only shown while the list is scrolled away from the top
        if (view != null && view.getId() == R.id.vDividerTitle) {
            view.setVisibility(canScrollVertically ? View.VISIBLE : View.INVISIBLE);
        } else if (view != null) {
            view.setElevation(canScrollVertically ? Dimensions.getLiftElevation() : 0f);
        }
    }
}
