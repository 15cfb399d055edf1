/*
 * Pre-draw hook that hands a view to a callback once, when the view and its surroundings are
 * ready. The view, its parent and the optional fragment are held weakly, and removal goes through
 * the owner's clearListeners. A pass does one of three things: it runs the callback and removes
 * the listener, it waits for a later pass while the toolbar activity's window is not laid out, or
 * it removes the listener without running the callback. onPreDraw returns true on every path, so
 * drawing is never cancelled.
 */
package app.core;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.util.LayoutChangesKt;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ViewLifecycleHelper owner;
    public final Function1<View, Unit> callback;
    public final WeakReference<View> viewRef;
    public final WeakReference<View> parentViewRef;
    public final WeakReference<Fragment> fragmentRef;

    /**
     * While the view and its parent are still there, runs the callback once the activity allows it and
     * removes this listener; otherwise removes this listener without running the callback.
     */
    @Override
    public boolean onPreDraw() {
        View view = this.viewRef.get();
        if (view != null && !LayoutChangesKt.isLaidOut(view, this.fragmentRef)) {
            View parentView = this.parentViewRef.get();
            if ((parentView != null ? parentView.getParent() : null) != null) {
                ToolbarActivity activity = HelpersKt.getToolbarActivityFromView(view);
                if (!(activity != null && !activity.isWindowLaidOut())) {
                    activity = HelpersKt.getToolbarActivityFromView(view);
                    if (activity != null) {
                        activity.configurationChanging = false;
                    }

                    // Removing before the callback keeps it to a single run, even if the callback
                    // throws.
                    this.owner.clearListeners(view, this, null);
                    this.callback.invoke(view);
                }

                return true;
            }
        }

        // Reached when the view was collected, isLaidOut reports true, or the parent is gone or
        // has no parent of its own.
        this.owner.clearListeners(view, this, null);
        return true;
    }

    public PreDrawListener(View view, View parentView, Fragment fragment, ViewLifecycleHelper owner, Function1<View, Unit> callback) {
        super();
        this.owner = owner;
        this.callback = callback;
        this.viewRef = new WeakReference<>(view);
        this.parentViewRef = new WeakReference<>(parentView);
        this.fragmentRef = fragment != null ? new WeakReference<>(fragment) : null;
    }
}
