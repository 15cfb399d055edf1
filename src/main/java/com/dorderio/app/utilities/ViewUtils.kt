package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import app.model.Page

/** Intents for the app's screens and errors on its input fields, for callers in either language. */
object ViewUtils {
    @JvmStatic
    fun createIntent(context: Context, target: Class<*>, extras: Array<out Pair<String, Any?>>): Intent =
        com.dorderio.app.utilities.createIntent(context, target, *extras)

    @JvmStatic
    fun createIntentWithArgs(context: Context, target: Class<*>, extras: Array<out Pair<String, Any?>>): Intent =
        createIntent(context, target, extras)

    @JvmStatic
    fun intentFor(context: Context, target: Class<*>, vararg extras: Pair<String, Any?>): Intent =
        createIntent(context, target, extras)

    @JvmStatic
    fun startActivity(context: Context, target: Class<*>, vararg extras: Pair<String, Any?>) =
        context.startActivity(createIntent(context, target, extras))

    @JvmStatic
    fun startActivityWithArgs(context: Context, target: Class<*>, extras: Array<out Pair<String, Any?>>) =
        context.startActivity(createIntent(context, target, extras))

    @JvmStatic
    fun startActivityWithPairs(context: Context, target: Class<*>, vararg extras: Pair<String, Any?>) =
        context.startActivity(createIntent(context, target, extras))

    @JvmStatic
    fun startActivityForResult(activity: Activity, target: Class<*>, requestCode: Int, vararg extras: Pair<String, Any?>) =
        activity.startActivityForResult(createIntent(activity, target, extras), requestCode)

    @JvmStatic
    fun <T> listOf(element: T): List<T> = java.util.Collections.singletonList(element)

    /** The page numbers of [pages], counted from 0, as the PDF export reads them. */
    @JvmStatic
    fun pageNumbers(pages: List<Page>): List<Int> = pages.indices.toList()

    @JvmStatic
    fun throwCountOverflow(): Nothing = throw ArithmeticException("Count overflow has happened.")

    @JvmStatic
    fun showError(view: TextView, @StringRes message: Int) = view.showError(message)

    @JvmStatic
    fun showError(view: TextView, message: CharSequence?) = view.showErrorText(message)

    @JvmStatic
    fun showErrorRes(view: TextView, @StringRes message: Int) = view.showError(message)

    @JvmStatic
    fun showErrorMessage(view: TextView, message: CharSequence?) = view.showErrorText(message)

    @JvmStatic
    fun showErrorText(view: TextView, message: CharSequence?) = view.showErrorText(message)

    @JvmStatic
    fun setError(view: TextView, @StringRes message: Int) = view.showError(message)

    @JvmStatic
    fun clearError(view: View?) {
        (view as? TextView)?.clearError()
    }
}
