/*
 * Shows a toast telling the user that the selected file seems to be missing.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R

internal object MissingFileHandler : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        iToastRes(activity, R.string.the_selected_file_seems_to_be_missing)
    }
}
