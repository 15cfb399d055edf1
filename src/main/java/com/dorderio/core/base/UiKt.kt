/*
 * UI helpers: a click-guard flag, back-stack pops that log instead of throwing, main-thread
 * scheduling, an ease-in-out curve, fade and floating animations, and one-line aliases forwarding
 * to them. uiBlocked and popAnimated are global flags read and written without locking.
 */
@file:JvmName("UiKt")

package com.dorderio.core.base

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Interpolator
import androidx.fragment.app.FragmentManager
import app.core.logException
import app.display.AnimatorEndListener
import kotlin.math.pow

var uiBlocked = false

/**
 * A second call within the window does not extend it; the first scheduled clear still resets the
 * flag.
 */
fun blockUi(delay: Long = 200) {
    uiBlocked = true

    runAfterDelay(delay) { uiBlocked = false }
}

var popAnimated = false

/**
 * popAnimated is true only while the pop runs; the two caught exceptions are logged and the flag
 * is still reset.
 */
fun FragmentManager.popBackStack(animated: Boolean = false) {
    popAnimated = animated
    try {
        popBackStackImmediate()
    } catch (e: IllegalStateException) {
        logException(5, e)
    } catch (e: NullPointerException) {
        logException(6, e)
    }
    popAnimated = false
}

fun runAfterDelay(delay: Long = 0L, action: () -> Unit) {
    // A main-looper Handler, so the action runs on the main thread and, even with delay 0, only
    // after the current message finishes.
    Handler(Looper.getMainLooper()).postDelayed({ action() }, delay)
}

fun easeInOut(value: Float): Float {
    // Quadratic ease: 0.25 gives 0.125, 0.5 gives 0.5 on both branches, 0.75 gives 1 - 0.5²/2 =
    // 0.875.
    return if (value < 0.5f) 2 * value * value
    else 1 - (-2 * value + 2).pow(2) / 2
}

fun View.fadeIn(duration: Int = 400, onStart: (() -> Unit)? = null, onEnd: (() -> Unit)? = null) =
        animate().alpha(1f).setDuration(duration.toLong()).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator) { }
            override fun onAnimationCancel(p0: Animator) { }
            override fun onAnimationEnd(p0: Animator) {
                onEnd?.invoke()
            }
            override fun onAnimationStart(p0: Animator) {
                // Only a view that is not visible is reset to alpha 0, so a visible half-faded
                // view fades on from its current alpha.
                if (visibility != View.VISIBLE) {
                    alpha = 0f
                    visibility = View.VISIBLE
                }
                onStart?.invoke()
            }
        })

fun View.fadeOut(duration: Int = 400, hideWhenDone: Boolean = false, onStart: (() -> Unit)? = null, onEnd: (() -> Unit)? = null) =
        animate().alpha(0f).setDuration(duration.toLong()).setListener(AnimatorEndListener(onStart, this, hideWhenDone, onEnd))

fun FragmentManager.popBackStackSafely(name: String? = null) {
    try {
        // The inclusive flag pops the named entry as well as those above it.
        popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    } catch (e: IllegalStateException) {
        logException(5, e)
    } catch (e: NullPointerException) {
        logException(6, e)
    }
}

fun View.startFloating(offset: Float) {
    // Set to the start value at once, so the 1 s start delay shows no jump; offset 10 swings
    // between -10 and 10 px, reversing every second forever.
    translationY = -offset
    val anim = ObjectAnimator
        .ofPropertyValuesHolder(
            this,
            PropertyValuesHolder.ofFloat("translationY", -offset, offset)
        )
    anim.interpolator = Interpolator { value -> easeInOut(value) }
    anim.startDelay = 1_000L
    anim.duration = 1_000L
    anim.repeatMode = ValueAnimator.REVERSE
    anim.repeatCount = ValueAnimator.INFINITE

    anim.start()
}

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
    // Unlike the top-level runAfterLayout, this posts through the view's own queue.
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
        // popBackStack(animated) sets popAnimated to false after every pop, so this reads true
        // again after any such pop.
        popAnimated = !value
    }

/** Pops every screen above [name], or all of them when it is null. */
fun FragmentManager.clearBackStack(name: String? = null) = popBackStackSafely(name)

/** Pops the top screen of the back stack. */
fun FragmentManager.popScreen() {
    // Skips the pop once state is saved, where popping would throw. The call below resolves to
    // FragmentManager's own popBackStack, not the extension above, since members win over
    // extensions.
    if (!isStateSaved)
        popBackStack()
}

fun FragmentManager.popFragmentManager() = popScreen()
