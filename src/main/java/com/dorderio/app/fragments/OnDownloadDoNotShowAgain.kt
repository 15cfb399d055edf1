/*
 * Adds an OK positive button wired to OnDownloadDialogOk to the given builder and ignores the view
 * argument.
 */
package com.dorderio.app.fragments

import android.view.View
import org.jetbrains.anko.AlertBuilder

internal object OnDownloadDoNotShowAgain : (AlertBuilder<*>, View) -> Unit {
    override fun invoke(ab: AlertBuilder<*>, v: View) {
        ab.positiveButton(android.R.string.ok, OnDownloadDialogOk)
    }
}
