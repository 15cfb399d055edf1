/*
 * Fills the font-confirmation alert: Yes goes on to the rights request and upload of the file with
 * its extras, and No calls pickFontFile on the activity.
 */
package com.dorderio.app.utilities

import android.os.Bundle
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.invitations.R
import java.io.File
import org.jetbrains.anko.AlertBuilder

class FontConfirmDialog(private val activity: ToolbarActivity, private val file: File, private val extras: Bundle) :
    (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(R.string.yes, AskRightsConfirmListener(activity, file, extras))
        alert.negativeButton(R.string.no, PickFontFileListener(activity))

    }
}
