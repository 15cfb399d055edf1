package com.dorderio.core.util

import android.content.Context
import android.view.View
import android.widget.Toast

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
