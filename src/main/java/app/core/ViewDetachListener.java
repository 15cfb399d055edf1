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
        // Runs when the view leaves its window. It passes itself as the attach listener and no
        // pre-draw listener, so the one the helper holds is removed too.
        this.owner.clearListeners(v, null, this);
    }

    public ViewDetachListener(ViewLifecycleHelper owner) {
        this.owner = owner;
    }
}
