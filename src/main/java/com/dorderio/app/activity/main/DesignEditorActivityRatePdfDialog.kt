/*
 * Sets the rate prompt's buttons. "Rate" runs DesignEditorActivityRatePdf and "share" runs
 * DesignEditorActivityShareInvite, and both of them mark the project as rated.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal class DesignEditorActivityRatePdfDialog(private val activity: DesignEditorActivity) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.positiveButton(R.string.rate, DesignEditorActivityRatePdf(activity))
        alert.negativeButton(R.string.share, DesignEditorActivityShareInvite(activity))
    }
}
