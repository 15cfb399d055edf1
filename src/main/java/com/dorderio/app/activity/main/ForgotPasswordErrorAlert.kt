/*
 * Configures an alert builder with a single OK button whose click goes to
 * ForgotPasswordErrorDismissListener.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AlertBuilder

object ForgotPasswordErrorAlert : (AlertBuilder<*>) -> Unit {
    override fun invoke(alertCompatBuilder: AlertBuilder<*>) {
        with(alertCompatBuilder) {
            positiveButton(android.R.string.ok, ForgotPasswordErrorDismissListener)
        }
    }
}
