package com.dorderio.core.util

import android.view.View
import android.view.View.OnAttachStateChangeListener
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import androidx.fragment.app.Fragment
import app.display.activity
import app.core.LayoutListenerCleaner
import app.core.isAlive
import app.core.recordThrowable
import java.lang.ref.WeakReference

/**
 * The target is valid only while its activity exists and is not destroyed. When a fragment was
 * given, that fragment must still be referenced and alive.
 */
private fun isLayoutTargetValid(view: View, fragmentRef: WeakReference<Fragment>?): Boolean {
    val activity = view.context?.activity

    if (activity != null && !activity.isDestroyed) {
        if (fragmentRef == null)
            return true

        val fragment = fragmentRef.get()

        if (fragment != null && fragment.isAlive)
            return true
    }

    return false
}

/**
 * This is true once the view is laid out with at least one non-zero side. If isLaidOut throws, the
 * error is logged and only the size is checked.
 */
fun View.isLaidOutWithSize() = try {
    if (isLaidOut)
        width > 0 || height > 0
    else
        false
} catch (t: Throwable) {
    recordThrowable(6, t)
    width > 0 || height > 0
}

/**
 * Adds an [OnGlobalLayoutListener] to [this] [View] if needed. If [immediate] is `false` and the
 * relevant view(s) have already been laid out since any last rotation, the action will be
 * performed immediately.
 *
 * @return `null` if the action was performed immediately or else a [LayoutListenerCleaner] that
 * can be used to remove the listeners added to the target [View] when the action is performed.
 */
fun <V : View> V.addLayoutListener(
    fragment: Fragment?,
    onCheck: ((V) -> Boolean)? = null,
    immediate: Boolean = false,
    onLayout: V.() -> Unit
): LayoutListenerCleaner? {
    // A fragment view tag containing this marker skips all checks, and the action runs
    // synchronously.
    if (fragment?.view?.getTag()?.toString()?.contains("EXECUTE_LAYOUT_CHANGES_IMMEDIATELY") == true) {
        onLayout()
        return null
    }

    if (!immediate) {
        val activity = getToolbarActivityFromView()

        with(activity) {
            // The action runs now when there is no toolbar activity, or when its window is laid
            // out with no configuration change pending, and when onCheck and the fragment also
            // allow it.
            if (
                (
                    this == null ||
                    (!isConfigurationChanging && isWindowLaidOut())
                ) &&
                (onCheck == null || onCheck(this@addLayoutListener)) &&
                (fragment == null || fragment.isAlive)
            ) {
                onLayout(this@addLayoutListener)
                return null
            }
        }
    }

    val cleaner = LayoutListenerCleaner()

    val layoutListener = object : OnGlobalLayoutListener {
        val viewRef = WeakReference<V>(this@addLayoutListener)
        val fragmentRef = fragment?.let { WeakReference(it) }

        override fun onGlobalLayout() {
            val view = viewRef.get()

            // The view is held weakly, so this listener never keeps it alive. Once the view is
            // gone, or its host is, the listeners are removed without running the action.
            if (view == null || !isLayoutTargetValid(view, fragmentRef)) {
                LayoutListenerCleaner.clearListeners(cleaner, view, this, null, 4)
                return
            }

            with(view.getToolbarActivityFromView()) {
                // The listener waits for the activity window to be laid out before acting.
                if (this != null && !isWindowLaidOut())
                    return
            }

            if (onCheck == null || onCheck(view)) {
                // The flag is reset so that later calls can take the immediate path again.
                view.getToolbarActivityFromView()?.isConfigurationChanging = false

                // With immediate set, the listener stays in place, and onLayout can run again on
                // every later layout pass that passes onCheck.
                if (!immediate)
                    LayoutListenerCleaner.clearListeners(cleaner, view, this, null, 4)

                onLayout(view)
            }
        }
    }

    val attachListener = object : OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit

        // Detaching from the window removes both listeners, so they do not outlive the view's
        // attachment.
        override fun onViewDetachedFromWindow(v: View) {
            LayoutListenerCleaner.clearListeners(cleaner, v, null, this, 2)
        }
    }

    // The cleaner holds only weak references. The view tree observer and the view keep the
    // listeners alive.
    cleaner.layoutListenerRef = WeakReference(layoutListener)
    cleaner.attachListenerRef = WeakReference(attachListener)

    // When immediate is false, this same check has already failed above, so it normally fires only
    // for immediate calls. Those calls then keep listening.
    with(getToolbarActivityFromView()) {
        if (
            (
                this == null ||
                (!isConfigurationChanging && isWindowLaidOut())
            ) &&
            (onCheck == null || onCheck(this@addLayoutListener)) &&
            (fragment == null || fragment.isAlive)
        ) {
            onLayout(this@addLayoutListener)
        }
    }

    viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
    addOnAttachStateChangeListener(attachListener)

    return cleaner
}

/**
 * Adds an [OnGlobalLayoutListener] to [this] [View] if needed. If [immediate] is `false` and the
 * relevant view(s) have already been laid out since any last rotation, the action will be
 * performed immediately.
 *
 * @return `null` if the action was performed immediately or else a [LayoutListenerCleaner] that
 * can be used to remove the listeners added to the target [View] when the action is performed.
 */
fun View.addLayoutListenerNoFragment(
    onCheck: ((View) -> Boolean)? = null,
    immediate: Boolean = false,
    onLayout: View.() -> Unit
) = addLayoutListener(null, onCheck, immediate, onLayout)

/**
 * Action for when the view is laid out and has a size.
 *
 * @return `null` if the action was performed immediately or else a [LayoutListenerCleaner] that
 * can be used to remove the listeners added to the target [View] when the action is performed.
 */
fun <V : View> V.onLaidOut(
    fragment: Fragment?,
    onLayout: V.() -> Unit
) = addLayoutListener(fragment, View::isLaidOutWithSize, false, onLayout)

/**
 * Action for when the view is laid out and has a size.
 *
 * @return `null` if the action was performed immediately or else a [LayoutListenerCleaner] that
 * can be used to remove the listeners added to the target [View] when the action is performed.
 */
fun <V : View> V.onLaidOut(
    onLayout: V.() -> Unit
) = onLaidOut(null, onLayout)

/** True when the view or its host is gone, so a pending layout action is dropped. */
fun isLaidOut(view: View, fragmentRef: WeakReference<Fragment>?) = !isLayoutTargetValid(view, fragmentRef)

/** Action once the view is laid out while [fragment] lives. */
fun <V : View> V.onLayoutChange(fragment: Fragment?, onLayout: (V) -> Unit) = addLayoutListener(fragment, null, false) { onLayout(this) }

fun <V : View> V.onLayout(fragment: Fragment?, onLayout: (V) -> Unit) = onLayoutChange(fragment, onLayout)

fun <V : View> V.onGlobalLayout(fragment: Fragment?, onLayout: V.() -> Unit) = addLayoutListener(fragment, null, false, onLayout)

fun <V : View> V.whenLaidOut(fragment: Fragment?, onLayout: (V) -> Unit) = onLaidOut(fragment) { onLayout(this) }

/** Action once the view is laid out and [check] passes. */
fun <V : View> V.onLayoutWhen(fragment: Fragment?, check: (V) -> Boolean, onLayout: (V) -> Unit) =
    addLayoutListener(fragment, check, false) { onLayout(this) }

/** Action on every layout of the view that changes its size. */
fun <V : View> V.onLayoutChanged(onLayout: (V) -> Unit) = addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) onLayout(this)
}

fun <V : View> runOnLayout(view: V, fragment: Fragment?, onLayout: V.() -> Unit) = view.onLaidOut(fragment, onLayout)

