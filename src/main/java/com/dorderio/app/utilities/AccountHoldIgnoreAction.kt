/*
 * When used as a dialog button action, logs that the user ignored the account hold warning.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import app.callbacks2.Analytics

internal object AccountHoldIgnoreAction : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        Analytics.logSimpleEvent("User ignored account hold warning")
    }
}
