package com.dorderio.app.utilities

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/** Starts [target] with [extras]. */
fun launchActivity(context: Context, target: Class<*>, extras: Array<out Pair<String, Any?>> = emptyArray()) =
    context.startActivity(createIntent(context, target, *extras))

fun Context.openActivity(target: Class<*>, vararg extras: Pair<String, Any?>) = launchActivity(this, target, extras)

/** Toasts [message], or the connection notice when offline, while the fragment is attached. */
fun Fragment.toastIfOfflineInFragment(@StringRes message: Int) {
    context?.toastIfOffline(message)
}
