/*
 * Holds weak references to a global-layout listener and an attach-state listener, so they can
 * later be detached from a view without the cleaner keeping them alive. clearListeners removes
 * whichever listeners it ends up with, taken from its arguments or, by mask bit, from the stored
 * references. It then clears and nulls both references, so after any call the cleaner holds
 * neither.
 */
package app.core;

import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public final class LayoutListenerCleaner {
    public WeakReference<ViewTreeObserver.OnGlobalLayoutListener> layoutListenerRef;
    public WeakReference<View.OnAttachStateChangeListener> attachListenerRef;

    /**
     * Removes both listeners from the view and drops the stored references. Bits 2 and 4 of the mask
     * take the layout and attach listeners from the stored references instead of the arguments.
     */
    public static void clearListeners(LayoutListenerCleaner cleaner, View view,
            ViewTreeObserver.OnGlobalLayoutListener layoutListener,
            View.OnAttachStateChangeListener attachListener, int mask) {
        // Mask 6 takes both listeners from the references, while mask 2 takes only the layout one
        // and keeps the attach argument. A null reference discards the argument, and a collected
        // referent yields null, so in both cases no layout listener is removed.
        if ((mask & 2) != 0) {
            WeakReference<ViewTreeObserver.OnGlobalLayoutListener> layoutRef = cleaner.layoutListenerRef;
            if (layoutRef != null) {
                layoutListener = layoutRef.get();
                if (layoutListener != null) {
                    WeakReference<ViewTreeObserver.OnGlobalLayoutListener> currentRef = cleaner.layoutListenerRef;
                    if (currentRef != null) {
                        currentRef.clear();
                    }
                    cleaner.layoutListenerRef = null;
                }
            } else {
                layoutListener = null;
            }
        }
        if ((mask & 4) != 0) {
            WeakReference<View.OnAttachStateChangeListener> attachRef = cleaner.attachListenerRef;
            if (attachRef != null) {
                attachListener = attachRef.get();
                if (attachListener != null) {
                    WeakReference<View.OnAttachStateChangeListener> currentRef = cleaner.attachListenerRef;
                    if (currentRef != null) {
                        currentRef.clear();
                    }
                    cleaner.attachListenerRef = null;
                }
            } else {
                attachListener = null;
            }
        }
        // Removal needs both a listener and a view. A null view skips it, yet the references below
        // are still cleared.
        if (layoutListener != null && view != null) {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver != null) {
                viewTreeObserver.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        // This runs whatever the mask was, so a reference left untouched above is dropped here
        // too.
        WeakReference<ViewTreeObserver.OnGlobalLayoutListener> layoutRef = cleaner.layoutListenerRef;
        if (layoutRef != null) {
            layoutRef.clear();
        }
        cleaner.layoutListenerRef = null;
        if (attachListener != null && view != null) {
            view.removeOnAttachStateChangeListener(attachListener);
        }
        WeakReference<View.OnAttachStateChangeListener> attachRef = cleaner.attachListenerRef;
        if (attachRef != null) {
            attachRef.clear();
        }
        cleaner.attachListenerRef = null;
    }
}
