package com.dorderio.app.activity.main

import k7.a_2

/**
 * Binds the platform OK label to ForgotPasswordSuccessDismissListener through h.
 */
object ForgotPasswordSuccessAlert : (a_2) -> Unit {
    override fun invoke(alertCompatBuilder: a_2) {
        with(alertCompatBuilder) {
            h(android.R.string.ok, ForgotPasswordSuccessDismissListener)
        }
    }
}
