/*
 * Adds only an OK button to the alert, wired to the no-op DoNotShowAgainOkHandler.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AlertBuilder
import android.view.View

object DoNotShowAgainDialogBuilder : (AlertBuilder<*>, View) -> Unit {
    override fun invoke(d: AlertBuilder<*>, v: View) {
        d.positiveButton(android.R.string.ok, DoNotShowAgainOkHandler)
    }
}
