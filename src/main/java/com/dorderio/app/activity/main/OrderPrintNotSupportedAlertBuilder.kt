/*
 * Sets up the buttons of the "print not supported" alert. The OK button does nothing. The neutral
 * button either auto-fixes the unsupported pages or lets the user contact support.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import app.callbacks2.AppConfig
import org.jetbrains.anko.AlertBuilder
import kotlin.jvm.internal.Ref
import app.display.stringWithArgs

internal class OrderPrintNotSupportedAlertBuilder(
    private val canAutoFix: Boolean,
    private val autofixing: Ref.BooleanRef,
    private val activity: OrderPrintActivity,
    private val unsupportedSelectedPages: List<Int>
) : Function1<AlertBuilder<*>, Unit> {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(android.R.string.ok, OrderPrintNotSupportedOkAction)

        // The auto-fix action sets the shared autofixing holder. The contact button's label
        // includes the configured support contact.
        if (canAutoFix)
            alert.neutralPressed(R.string.auto_fix, OrderPrintNotSupportedAutoFixAction(autofixing, activity, unsupportedSelectedPages))
        else
            alert.neutralPressed(stringWithArgs(R.string.contact_s, AppConfig.supportContact()), OrderPrintNotSupportedContactAction(activity))
    }
}
