package com.dorderio.app.fragments.tour

import org.jetbrains.anko.AlertBuilder
import androidx.appcompat.app.AlertDialog

/**
 * Adds an OK button with an empty handler to the performance alert builder.
 */
internal object RateAppPerformanceDialog : (AlertBuilder<AlertDialog>) -> Unit {
    override fun invoke(it: AlertBuilder<AlertDialog>) {
        it.positiveButton(android.R.string.ok) {}
    }
}
