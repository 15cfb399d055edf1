package com.dorderio.app.utilities

import android.content.Context
import android.view.View
import android.widget.TextView

// The forms in which the Kotlin code calls some helpers of Utils.kt: with the receiver passed as
// an argument, or as an extension where Utils.kt takes it as an argument.

fun toastCantProcessRequest(context: Context?) = context.showRequestError()

fun openAppInStore(context: Context, packageName: String) = context.openAppInStore(packageName)

fun Any.registerEventBus() = registerEventBus(this)

fun Any.unregisterEventBus() = unregisterEventBus(this)

fun clearError(view: TextView) = view.clearError()

fun showKeyboard(context: Context, view: View) = context.showKeyboard(view)

val String.isValidEmail: Boolean get() = isValidEmail(this)

@JvmName("isValidEmailOf")
fun String.isValidEmail(): Boolean = isValidEmail(this)
