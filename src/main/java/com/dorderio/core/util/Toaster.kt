/*
 * Shows Android toasts from a context, a fragment or a view, and keeps the context toasts in a
 * shared list so they can be cancelled together. Context and fragment calls all lead to iToast.
 * iToast moves to the UI thread, skips activities that are going away, picks the duration from the
 * text, shows the toast and records its wrapper in Toaster.currentToasts for five seconds.
 * eatAllToasts cancels whatever is in that list. showViewToast builds a separate short toast
 * placed next to the view, and that toast never enters the list. The remaining functions are thin
 * aliases and long-click setters.
 */
package com.dorderio.core.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.base.runAfterDelay
import app.core.AppLogger
import app.core.ToastResLongClickListener
import app.core.ToastTextLongClickListener
import com.dorderio.core.util.Toaster
import app.display.ResourceHelper
import org.jetbrains.anko.runOnUiThread
import com.dorderio.core.util.ToastAttachListener
import com.dorderio.core.util.ToastWrapper

/**
 * Runs on the UI thread. Under the Toaster lock it cancels every recorded wrapper, logging and
 * skipping any cancel that throws so the rest still run, then empties the list. andDo runs
 * afterwards, outside the lock but still on the UI thread, so toasts it shows are not cancelled
 * here. Only toasts shown through iToast in the last five seconds are in the list.
 */
fun Context.eatAllToasts(andDo: (() -> Unit)?) {
    runOnUiThread {
        synchronized(Toaster) {
            Toaster.currentToasts.forEach {
                fun <T> T.toast() =
                    try {
                        it.cancel()
                    } catch (e: Throwable) {
                        AppLogger.logThrowable(6, e)
                    }

                it.toast()
            }
            Toaster.currentToasts.clear()
        }

        andDo?.invoke()
    }
}

/**
 * A null resource id gives null text, which iToast ignores. Both overloads return null when the
 * fragment has no activity.
 */
fun Fragment.showFragmentToast(@StringRes message: Int?): Unit? =
    showFragmentToast(message?.let { ResourceHelper.getString(it) })

fun Fragment.showFragmentToast(message: CharSequence?): Unit? =
    activity?.run { iToast(this, message) }

fun iToast(context: Context?, @StringRes integer: Int?) {
    if (context != null && integer != null) {
        val message = ResourceHelper.getString(integer)
        iToast(context, message)
    }
}

/**
 * A null context or null text does nothing. Failures anywhere, including scheduling onto the UI
 * thread, are logged rather than thrown to the caller.
 */
fun iToast(context: Context?, message: CharSequence?) {
    if (context != null && message != null) {
        try {
            context.runOnUiThread {
                val activity = ResourceHelper.getActivity(this)
                // Gives up silently when the owning activity is being destroyed or finishing. When
                // no activity is found, the application context is used instead.
                if (activity?.isDestroyed == true || activity?.isFinishing == true)
                    return@runOnUiThread

                try {
                    val a = activity ?: applicationContext

                    fun Context.toast(): ToastWrapper? {
                        // Examples for the duration rule: "Saved" (5 characters, 1 piece) is
                        // short, and "a b c d e f g h" (15 characters, 8 pieces) is long. Empty
                        // pieces left by trailing spaces are dropped before counting.
                        try {
                            // Long duration for messages of 30 or more characters or 8 or more words
                            val toast =
                                Toast.makeText(
                                    this,
                                    message,
                                    if (message.length >= 30 || message.split(*" ".toCharArray()).dropLastWhile { it.isEmpty() }.size >= 8)
                                        Toast.LENGTH_LONG
                                    else
                                        Toast.LENGTH_SHORT
                                )
                            ToastWrapper.attach(
                                toast.view,
                                ToastAttachListener(
                                    this,
                                    toast
                                )
                            )
                            val toastWrapper = ToastWrapper(
                                this,
                                toast
                            )

                            // The toast is shown before it is recorded, so a show that throws
                            // leaves nothing in the list.
                            toastWrapper.toast.show()

                            synchronized(Toaster) {
                                Toaster.currentToasts += toastWrapper
                            }

                            // Removes the wrapper from the list after 5000 ms whether or not the
                            // toast is still visible. After that, eatAllToasts no longer reaches
                            // it.
                            runAfterDelay(5000L) {
                                synchronized(Toaster) {
                                    Toaster.currentToasts -= toastWrapper
                                }
                            }

                            return toastWrapper
                        } catch (e: Throwable) {
                            AppLogger.logThrowable(6, e)
                        }

                        return null
                    }

                    a.toast()
                } catch (e: Throwable) {
                    AppLogger.logThrowable(6, e)
                }
            }
        } catch (e: Throwable) {
            AppLogger.logThrowable(6, e)
        }
    }
}

fun View.showViewToast(@StringRes integer: Int): Boolean =
    showViewToast(ResourceHelper.getString(integer))

@SuppressLint("RtlHardcoded", "ShowToast")
fun View.showViewToast(message: CharSequence): Boolean {
    // Blank or whitespace-only text shows nothing and returns false. False is also returned when
    // the toast cannot be built.
    if (message.trim().isEmpty())
        return false

    val toastWrapper = try {
        val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
        ToastWrapper.attach(
            toast.view,
            ToastAttachListener(
                context,
                toast
            )
        )
        val toastWrapper = ToastWrapper(
            context,
            toast
        )

        toastWrapper
    } catch (e: Throwable) {
        AppLogger.logThrowable(6, e)
        null
    }

    if (toastWrapper == null)
        return false

    // Uses the visible display frame of the hosting activity's window. If no activity is found,
    // the Rect is left unfilled.
    val rcScreen = Rect().apply { ResourceHelper.getActivity(context)?.window?.decorView?.getWindowVisibleDisplayFrame(this) }
    // The anchor is the view's location in its window shifted into the frame's coordinates. For
    // example, a view at (40, 600) in a frame starting at (0, 80) gives (40, 520).
    val (anchorLeft, anchorTop) = run { val a = IntArray(2); getLocationInWindow(a); a }.let {
        val (x, y) = it
        x - rcScreen.left to y - rcScreen.top
    }

    // Measures with UNSPECIFIED specs so the toast view reports its natural size, which is then
    // clamped to the frame.
    val metrics = resources.displayMetrics
    val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.UNSPECIFIED)
    val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.UNSPECIFIED)

    // Place the toast below the anchor in the upper half of the screen, above it otherwise
    toastWrapper.view?.run {
        measure(widthMeasureSpec, heightMeasureSpec)
        val w = minOf(measuredWidth, rcScreen.width())
        val h = minOf(measuredHeight, rcScreen.height())
        // Inside run, width and height belong to the toast view, which is the receiver, not to the
        // anchor view.
        val x = anchorLeft + (width - w) / 2
        // Worked example with heightPixels 2000 and h 100. anchorTop 300 gives 200 < 1000, so y =
        // 300 + height and the toast goes below. anchorTop 1500 gives 1400, so y = 1500 - 200 =
        // 1300 and the toast goes above.
        val y = if (anchorTop - h < metrics.heightPixels / 2) anchorTop + height else anchorTop - h * 2
        // With LEFT gravity, x is used as an absolute offset. Only when x <= 0 and the toast fills
        // the frame width is the toast centred horizontally instead.
        val g = Gravity.TOP or if (x > 0 || w < rcScreen.width()) Gravity.LEFT else Gravity.CENTER_HORIZONTAL
        // The vertical offset adds half the toast height, so the 1300 from the example becomes
        // 1350. With no toast view this block is skipped and the toast keeps its default
        // placement.
        toastWrapper.toast.setGravity(g, x, y + h / 2)
    }

    // Not added to Toaster.currentToasts, so eatAllToasts cannot cancel it.
    toastWrapper.toast.show()

    return true
}

fun View.setToastOnLongClick(@StringRes message: Int) =
    setOnLongClickListener(ToastResLongClickListener(this, message))

fun View.setToastOnLongClickText(message: CharSequence) =
    setOnLongClickListener(ToastTextLongClickListener(this, message))

/** The toasts on screen, so that eatAllToasts can cancel them. */
object Toaster {
    // Every read and write locks on the Toaster object itself. Entries are added when shown and
    // removed 5000 ms later.
    val currentToasts = mutableListOf<ToastWrapper>()
}

/**
 * This and the following one-line functions forward unchanged to iToast, showFragmentToast,
 * showViewToast or the long-click setters.
 */
fun iToastRes(context: Context?, @StringRes message: Int) = iToast(context, message)

@JvmName("iToastResOf")
fun Context.iToastRes(@StringRes message: Int) = iToast(this, message)

fun Context.toast(@StringRes message: Int) = iToast(this, message)

fun Context.toast(message: CharSequence) = iToast(this, message)

fun Context.toastResource(@StringRes message: Int) = iToast(this, message)

fun Context.toastMessage(message: CharSequence) = iToast(this, message)

fun Fragment.iToastRes(@StringRes message: Int) = showFragmentToast(message)

fun Fragment.showFragmentToastRes(@StringRes message: Int?) = showFragmentToast(message)

fun Fragment.toastResource(@StringRes message: Int) = showFragmentToast(message)

fun Fragment.toastMessage(message: CharSequence) = showFragmentToast(message)

fun View.showTip(@StringRes message: Int) = showViewToast(message)

fun View.showTipText(message: CharSequence) = showViewToast(message)

fun View.setLongClickToast(@StringRes message: Int) = setToastOnLongClick(message)

fun View.setTooltip(@StringRes message: Int) = setToastOnLongClick(message)

/**
 * A null message leaves any existing long-click listener in place.
 */
fun View.showToasterOnLongClick(message: CharSequence?) {
    if (message != null)
        setToastOnLongClickText(message)
}

/** Set to show the text in a toast when the view is long-clicked. */
var View.toastOnLongClickText: CharSequence?
    get() = contentDescription
    /**
     * Setting null clears the content description but keeps any earlier long-click listener. The
     * getter only returns contentDescription.
     */
    @JvmName("setToastOnLongClickTextValue")
    set(value) {
        contentDescription = value
        if (value != null)
            setToastOnLongClickText(value)
    }

/** Shows the string resource [message] as a toast of this context (nothing for 0). */
@JvmName("iToastExt")
fun Context.iToast(@StringRes message: Int) = iToast(this, message)
@JvmName("iToastText")
fun Context.iToast(message: CharSequence) = iToast(this, message)

/** Tells the user that [t] stopped what they asked for (the generic error message). */
fun Context.toast(t: Throwable) {
    // Logs the throwable at WARN before showing the generic retry message resource.
    app.core.logThrowable(android.util.Log.WARN, t)
    iToastRes(this, com.dorderio.invitations.R.string.something_went_wrong_please_try_again)
}
