/*
 * Configures an alert builder with a single OK button whose click goes to
 * ForgotPasswordSuccessDismissListener.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AlertBuilder

object ForgotPasswordSuccessAlert : (AlertBuilder<*>) -> Unit {
    override fun invoke(alertCompatBuilder: AlertBuilder<*>) {
        with(alertCompatBuilder) {
            positiveButton(android.R.string.ok, ForgotPasswordSuccessDismissListener)
        }
    }
}
