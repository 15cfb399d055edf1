/*
 * Lifts the chrome above a scrolling view while content remains above its top, and drops it back
 * once the view is at the top. On each scroll change it may first set the activity's app bar
 * selection, then stop if that activity lifts on scroll itself. Otherwise it sets tab elevation on
 * a pager and elevation on a shadow view, each taken from the given screen or else from its parent
 * screen.
 */
package com.dorderio.core.fragment;

import android.view.View;
import android.view.ViewTreeObserver;

import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.Pager;
import com.dorderio.core.util.HelpersKt;

import app.display.Dimensions;

public final class LiftOnScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    public final View view;
    public final ScreenFragment screen;

    public LiftOnScrollListener(View view, ScreenFragment screen) {
        this.view = view;
        this.screen = screen;
    }

    @Override
    public final void onScrollChanged() {
        boolean canScrollVertically = view.canScrollVertically(-1);
        ToolbarActivity activity = HelpersKt.getToolbarActivityFromView(view);

        // The app bar state and the early return below both apply only when an activity is found
        // and its current screen is ready.
        boolean shouldOverrideAppBarSelected = activity != null && activity.isCurrentScreenReady();
        if (shouldOverrideAppBarSelected) {
            ToolbarActivity activity2 = HelpersKt.getToolbarActivityFromView(view);
            if (activity2 != null) {
                activity2.setAppBarSelected(canScrollVertically);
            }
        }

        // The activity handles lifting itself, so nothing is left to do here
        if (shouldOverrideAppBarSelected) {
            ToolbarActivity activity2 = HelpersKt.getToolbarActivityFromView(view);
            if (activity2 == null || activity2.isLiftOnScroll()) {
                return;
            }
        }

        Pager pager = screen.getPager();
        // A false return from setTabElevation counts as not handled, so the parent screen's pager
        // is tried as well.
        if (pager == null || !pager.setTabElevation(canScrollVertically)) {
            ScreenFragment topScreen = screen.getParentScreen();
            if (topScreen != null) {
                Pager topPager = topScreen.getPager();
                if (topPager != null) {
                    topPager.setTabElevation(canScrollVertically);
                }
            }
        }

        View appBar = screen.getShadowView();
        if (appBar == null) {
            ScreenFragment topScreen = screen.getParentScreen();
            appBar = topScreen != null ? topScreen.getShadowView() : null;
        }

        if (appBar != null) {
            appBar.setElevation(canScrollVertically ? Dimensions.getLiftElevation() : 0f);
        }
    }
}
