/*
 * Runs an action once, on the first global layout pass after the listener is added, removing
 * itself from the view tree observer before the action runs.
 */
package app.tutorial.taptarget;

import android.view.View;
import android.view.ViewTreeObserver;

public final class RemoveAfterLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ViewTreeObserver observer;
    public final View view;
    public final Runnable action;

    public RemoveAfterLayoutListener(ViewTreeObserver viewTreeObserver, View view, Runnable runnable) {
        this.observer = viewTreeObserver;
        this.view = view;
        this.action = runnable;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public void onGlobalLayout() {
        ViewTreeObserver viewTreeObserver = this.observer;
        // Calling anything but isAlive on a dead observer throws, so the view's current observer
        // is used to remove the listener instead.
        if (!viewTreeObserver.isAlive()) {
            viewTreeObserver = this.view.getViewTreeObserver();
        }
        // Removing before running keeps the action to a single run even if it causes another
        // layout pass.
        viewTreeObserver.removeOnGlobalLayoutListener(this);
        this.action.run();
    }
}
