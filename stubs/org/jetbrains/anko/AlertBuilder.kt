// Replacement for the Anko library's AlertBuilder (org.jetbrains.anko), not the library itself:
// the members that this app calls, written from its callers.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.annotation.StringRes

/** Collects a dialog's title, message, view and buttons; [build] makes the dialog, [show] shows it. */
interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context

    var title: CharSequence?
    var titleResource: Int
    var message: CharSequence?
    var messageResource: Int
    var customView: View?

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun positiveButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun neutralPressed(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun neutralPressed(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    fun items(items: List<CharSequence>, onItemSelected: (dialog: DialogInterface, item: CharSequence, index: Int) -> Unit)

    fun build(): D
    fun show(): D
}

fun AlertBuilder<*>.yesButton(handler: (dialog: DialogInterface) -> Unit) = positiveButton(android.R.string.yes, handler)

fun AlertBuilder<*>.noButton(handler: (dialog: DialogInterface) -> Unit) = negativeButton(android.R.string.no, handler)
