package com.dorderio.core.util

import android.content.Context
import android.view.View
import android.widget.Toast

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
