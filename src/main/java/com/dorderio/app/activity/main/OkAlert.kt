/*
 * Adds an OK positive button with a do-nothing handler to an alert builder.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AlertBuilder

internal object OkAlert : (AlertBuilder<*>) -> Unit {
    override fun invoke(p1: AlertBuilder<*>) {
        p1.positiveButton(android.R.string.ok, DismissDialogListener)
    }
}
