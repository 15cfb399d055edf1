/*
 * On each scroll, marks the app bar of the fragment's toolbar activity as selected while the list
 * is scrolled away from its top. This happens only when the current screen is ready and
 * lift-on-scroll is off, and a null activity lookup skips it.
 */
package app.core;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderio.core.activity.ToolbarActivity;

public final class ToolbarScrollListener extends RecyclerView.OnScrollListener {
    public final Fragment fragment;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        ToolbarActivity activity = FragmentUtils.getToolbarActivity(this.fragment);
        if (activity != null && activity.isCurrentScreenReady()) {
            activity = FragmentUtils.getToolbarActivity(this.fragment);
            if (activity != null && !activity.isLiftOnScroll()) {
                activity = FragmentUtils.getToolbarActivity(this.fragment);
                if (activity != null) {
                    // canScrollVertically(-1) is false at the very top, so scrolling back there
                    // deselects the app bar.
                    activity.setAppBarSelected(recyclerView.canScrollVertically(-1));
                }
            }
        }
    }

    public ToolbarScrollListener(Fragment fragment) {
        this.fragment = fragment;
    }
}
