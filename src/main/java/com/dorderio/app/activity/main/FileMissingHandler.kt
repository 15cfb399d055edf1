/*
 * Shows a toast on the editor activity saying that the selected file seems to be missing.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R

object FileMissingHandler : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        with(activity) {
            iToastRes(R.string.the_selected_file_seems_to_be_missing)
        }
    }
}
