package app.core;

import android.view.View;
import android.view.ViewTreeObserver;

public final class ViewDetachListener implements View.OnAttachStateChangeListener {
    public final ViewLifecycleHelper owner;

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Runs when the view leaves its window. It passes itself as the attach listener, with a
        // null layout listener and mask 2.
        ViewLifecycleHelper.clearListeners$default(this.owner, v, (ViewTreeObserver.OnGlobalLayoutListener) null, this, 2);
    }

    public ViewDetachListener(ViewLifecycleHelper owner) {
        this.owner = owner;
    }
}
