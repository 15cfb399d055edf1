package com.dorderio.core.base

import android.view.View
import androidx.fragment.app.FragmentManager

// Scheduling on the UI thread

fun runDelayed(delay: Long = 0L, action: () -> Unit) = runAfterDelay(delay, action)

fun runAfter(delay: Long, action: () -> Unit) = runAfterDelay(delay, action)

fun defer(delay: Long, action: () -> Unit) = runAfterDelay(delay, action)

fun delayedOnUiThread(delay: Long, action: () -> Unit) = runAfterDelay(delay, action)

fun mainThread(delay: Long, action: () -> Unit) = runAfterDelay(delay, action)

fun onUiThread(action: () -> Unit) = runAfterDelay(0L, action)

fun postToUiThread(action: () -> Unit) = runAfterDelay(0L, action)

/** Runs the action once the current layout pass is done. */
fun runAfterLayout(action: () -> Unit) = runAfterDelay(0L, action)

fun View.runAfterLayout(action: () -> Unit) {
    post { action() }
}

fun View.delayed(delay: Long, action: () -> Unit) {
    postDelayed({ action() }, delay)
}

/** Ignores clicks for [delay] ms, so a double tap does not run an action twice. */
fun blockClicks(delay: Long) = blockUi(delay)

fun refreshUi() = blockUi()

fun scheduleUiRefresh() = blockUi()

fun ease(value: Float) = easeInOut(value)

// Views

fun View.show() {
    visibility = View.VISIBLE
}

fun View.visible() = show()

fun View.showView() = fadeIn()

fun View.hideView(onComplete: (() -> Unit)? = null) = fadeOut(hideWhenDone = true, onEnd = onComplete)

fun View.fadeVisibility(duration: Int, visible: Boolean) {
    if (visible)
        fadeIn(duration)
    else
        fadeOut(duration, hideWhenDone = true)
}

/** Makes the view float up and down to draw attention to it, by [offset] px each way. */
fun View.tooltip(offset: Float) = startFloating(offset)

// Fragments

/** While true, popping the back stack runs without animations. */
var suppressAnimations: Boolean
    get() = !popAnimated
    set(value) {
        popAnimated = !value
    }

/** Pops every screen above [name], or all of them when it is null. */
fun FragmentManager.clearBackStack(name: String? = null) = popBackStackSafely(name)

/** Pops the top screen of the back stack. */
fun FragmentManager.popScreen() {
    if (!isStateSaved)
        popBackStack()
}

fun FragmentManager.popFragmentManager() = popScreen()
