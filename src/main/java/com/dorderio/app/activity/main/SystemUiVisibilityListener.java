/*
 * Forwards system UI visibility changes to ViewerActivity. While the activity runs, the change is
 * passed on at once. Otherwise it waits for the next layout of the window's decor view and passes
 * the same visibility value then.
 */
package com.dorderio.app.activity.main;

import android.view.View;
import android.view.Window;

import com.dorderio.core.util.LayoutChangesKt;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    public final ViewerActivity activity;

    public SystemUiVisibilityListener(ViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        if (activity.isRunning)
            activity.onUiVisibilityChanged(visibility);
        else {
            // With no window or decor view, a change that arrives while the activity is not
            // running is dropped.
            Window window = activity.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                            // The listener removes itself before forwarding, so each deferred
                            // change is delivered only once.
                            v.removeOnLayoutChangeListener(this);
                            activity.onUiVisibilityChanged(visibility);
                        }
                    });
                }
            }
        }
    }
}
