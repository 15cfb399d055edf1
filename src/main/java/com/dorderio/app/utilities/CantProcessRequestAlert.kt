/*
 * Alert builder setup that adds a single OK button, bound to CantProcessRequestOkAction.
 */
package com.dorderio.app.utilities

import org.jetbrains.anko.AlertBuilder

internal object CantProcessRequestAlert : (AlertBuilder<*>) -> Unit {
    override fun invoke(builder: AlertBuilder<*>) {
        builder.positiveButton(android.R.string.ok, CantProcessRequestOkAction)
    }
}
