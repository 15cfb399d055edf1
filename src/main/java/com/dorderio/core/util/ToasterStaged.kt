package com.dorderio.core.util

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/** The toasts on screen, so that eatAllToasts can cancel them. */
object Toaster {
    val currentToasts = mutableListOf<ToastWrapper>()
}

/** A shown toast with the context it was made for. */
class ToastWrapper(val context: Context, val toast: Toast) {
    @Suppress("DEPRECATION")
    val view: View?
        get() = toast.view

    fun cancel() = toast.cancel()

    companion object {
        fun attach(view: View?, listener: View.OnAttachStateChangeListener) {
            view?.addOnAttachStateChangeListener(listener)
        }
    }
}

/** Drops a toast from the tracked ones once its view leaves the window. */
class ToastAttachListener(private val context: Context, private val toast: Toast) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}

    override fun onViewDetachedFromWindow(v: View) {
        v.removeOnAttachStateChangeListener(this)
        synchronized(Toaster) {
            Toaster.currentToasts.removeAll { it.toast === toast }
        }
    }
}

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

fun View.showToasterOnLongClick(message: CharSequence?) {
    if (message != null)
        setToastOnLongClickText(message)
}

/** Set to show the text in a toast when the view is long-clicked. */
var View.toastOnLongClickText: CharSequence?
    get() = contentDescription
    set(value) {
        contentDescription = value
        if (value != null)
            setToastOnLongClickText(value)
    }
