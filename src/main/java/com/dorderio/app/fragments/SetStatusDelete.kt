/*
 * Deletes the project built from the status uri: clears its stored PDF data, then deletes it and
 * notifies through the activity. Afterwards it removes the saved status preference and resets the
 * fragment's status view with null.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.model.Project
import com.dorderio.app.model.deleteAndNotify
import com.dorderio.app.utilities.clearPdfData
import com.dorderio.app.utilities.getPrefs
import app.model.FileUploadEvent
import app.display.removePreference

internal class SetStatusDelete(
    private val status: FileUploadEvent,
    private val files: ConvertFiles
) : (Activity) -> Unit {
    override fun invoke(p1: Activity) {
        val activity = p1
        Project.projectFromUrl(status.uri).run {
            clearPdfData(this@SetStatusDelete.status.uri)
            activity.deleteAndNotify(this)
        }
        getPrefs().removePreference("prefsKeyConvertStatus")
        files.setStatus(null)
    }
}
