/*
 * Dialog button handler that asks the stored activity to request rights and upload the file with
 * its extras; the dialog itself is ignored.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import android.os.Bundle
import com.dorderio.core.activity.ToolbarActivity
import java.io.File

class AskRightsConfirmListener(private val activity: ToolbarActivity, private val file: File, private val extras: Bundle) :
    (@ParameterName("dialog") DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        activity.askForRightsAndUpload(file, extras)
    }
}
