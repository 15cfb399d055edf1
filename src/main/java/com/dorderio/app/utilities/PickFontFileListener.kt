/*
 * Dialog button handler that ignores the dialog and calls pickFontFile on the stored activity.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.core.activity.ToolbarActivity

class PickFontFileListener(private val activity: ToolbarActivity) :
    (@ParameterName("dialog") DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        activity.pickFontFile()
    }
}
