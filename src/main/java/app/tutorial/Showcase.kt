package app.tutorial

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.display.getDefaultPreferences
import app.tutorial.taptarget.TapTargetConfig
import app.tutorial.taptarget.ViewTapTarget
import com.dorderio.core.util.TapTargetAction
import com.dorderio.core.util.appContext
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView

// Feature highlights ("showcases") of the editor, each shown once: the preference named by its key
// string remembers that the user saw it.

/** The radius of the highlighted circle, in dp. */
var TapTargetConfig.radiusDp: Int
    get() = targetRadius
    set(value) {
        targetRadius = value
    }

fun showcaseTarget(view: View, title: CharSequence, description: CharSequence?, transparent: Boolean = false): ViewTapTarget =
    ViewTapTarget(view, title, description).apply { transparentTarget = transparent }

fun showcaseTarget(view: View, @StringRes title: Int, @StringRes description: Int): ViewTapTarget =
    showcaseTarget(view, view.context.getString(title), view.context.getString(description))

fun createTapTarget(view: View, @StringRes title: Int, @StringRes description: Int): ViewTapTarget = showcaseTarget(view, title, description)

/** A highlight of this view with [description] as its title. */
fun View.showcaseTarget(@StringRes description: Int): ViewTapTarget = ViewTapTarget(this, context.getString(description), null)

fun View.createShowcaseTarget(@StringRes description: Int): ViewTapTarget = showcaseTarget(description)

/** Whether the showcase of [key] wasn't seen yet. */
fun shouldShowShowcase(@StringRes key: Int): Boolean = !getDefaultPreferences().getBoolean(appContext.getString(key), false)

/**
 * Highlights [target] after [delay] ms, once for [key] when [onlyIfNotVisited]; [onAction] hears
 * what the user did. Null when it isn't shown.
 */
fun Activity.showShowcase(
    target: TapTargetConfig,
    @StringRes key: Int,
    delay: Int = 0,
    topDown: Boolean = false,
    overlay: Boolean = false,
    dismissible: Boolean = true,
    onlyIfNotVisited: Boolean = true,
    manualStart: Boolean = false,
    onAction: ((TapTargetAction) -> Unit)? = null
): ViewTapTarget? {
    val viewTarget = target as? ViewTapTarget ?: return null
    if (onlyIfNotVisited && !shouldShowShowcase(key) || isFinishing) return null
    getDefaultPreferences().edit().putBoolean(getString(key), true).apply()
    val tapTarget = TapTarget.forView(viewTarget.view, target.title, target.description)
        .targetRadius(target.targetRadius)
        .cancelable(dismissible && target.cancelable)
        .transparentTarget(target.transparentTarget)
        .drawShadow(target.drawShadow)
        .tintTarget(target.tintTarget)
        .dimColor(android.R.color.black)
        .outerCircleAlpha(if (overlay) 0.96f else target.outerCircleAlpha)
    val listener = object : TapTargetView.Listener() {
        override fun onTargetClick(view: TapTargetView) {
            super.onTargetClick(view)
            onAction?.invoke(TapTargetAction.CLICK)
        }

        override fun onOuterCircleClick(view: TapTargetView) {
            view.dismiss(false)
            onAction?.invoke(TapTargetAction.OUTER_CIRCLE_CLICK)
        }

        override fun onTargetCancel(view: TapTargetView) {
            super.onTargetCancel(view)
            onAction?.invoke(TapTargetAction.CANCEL)
        }
    }
    viewTarget.view.postDelayed({ if (!isFinishing) TapTargetView.showFor(this, tapTarget, listener) }, delay.toLong())
    return viewTarget
}

fun Fragment.showShowcase(
    target: TapTargetConfig,
    @StringRes key: Int,
    delay: Int = 0,
    topDown: Boolean = false,
    overlay: Boolean = false,
    dismissible: Boolean = true,
    onlyIfNotVisited: Boolean = true,
    manualStart: Boolean = false,
    onAction: ((TapTargetAction) -> Unit)? = null
): ViewTapTarget? = activity?.showShowcase(target, key, delay, topDown, overlay, dismissible, onlyIfNotVisited, manualStart, onAction)

/** Highlights [target] once for [key], then runs [andThen] whatever the user did. */
fun Activity.showcase(target: TapTargetConfig, @StringRes key: Int, reversePath: Boolean = false, andThen: () -> Unit): ViewTapTarget? =
    showShowcase(target, key, topDown = reversePath) { andThen() } ?: run {
        andThen()
        null
    }
