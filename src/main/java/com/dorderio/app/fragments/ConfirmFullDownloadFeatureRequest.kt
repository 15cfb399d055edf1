/*
 * Dialog callback that opens the feedback form with Support.FEATURE_REQUEST on the options'
 * activity, and does nothing when that activity is null.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.showFeedbackFormAppendingData

internal class ConfirmFullDownloadFeatureRequest(private val options: ExportOptions) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        options.activity?.showFeedbackFormAppendingData(Support.FEATURE_REQUEST)
    }
}
