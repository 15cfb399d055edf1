package app.core

import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

/**
 * Holds, weakly, the pre-draw and attach listeners a view holder adds while it waits for a view's
 * layout, so that either listener can remove both.
 */
class ViewLifecycleHelper {
    var preDrawListener: WeakReference<ViewTreeObserver.OnPreDrawListener>? = null
    var attachListener: WeakReference<View.OnAttachStateChangeListener>? = null

    /** Removes the listeners from [view]; a null listener stands for the one held here. */
    fun clearListeners(view: View?, preDraw: ViewTreeObserver.OnPreDrawListener?, attach: View.OnAttachStateChangeListener?) {
        val preDrawToRemove = preDraw ?: preDrawListener?.get()
        val attachToRemove = attach ?: attachListener?.get()
        preDrawListener = null
        attachListener = null
        if (view != null) {
            preDrawToRemove?.let { view.viewTreeObserver?.removeOnPreDrawListener(it) }
            attachToRemove?.let { view.removeOnAttachStateChangeListener(it) }
        }
    }
}
