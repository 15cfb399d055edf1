/*
 * Adapts an AlertDialog into a no-argument callback that closes it with dismissSafely.
 */
package com.dorderio.app.fragments.tour

import androidx.appcompat.app.AlertDialog
import com.dorderio.core.util.dismissSafely

internal class RateExperienceDismissAction(private val dialog: AlertDialog) : () -> Unit {
    override fun invoke() {
        dialog.dismissSafely()
    }
}
