/*
 * Action that clears the stored URL preference for a file and then starts FileUploadService for
 * that file's path, with optional caller extras merged into the intent.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.os.Bundle
import com.dorderio.app.network.FileUploadService
import com.dorderio.core.util.startServiceCompat
import app.display.removePreference
import org.jetbrains.anko.intentFor
import java.io.File

class AskForRightsAndUploadAction(val file: File, val activity: Activity, val extras: Bundle?) : () -> Unit  {
    override fun invoke() {
        // Key is built from the raw path, so a file at /a/b.pdf clears
        // "prefsKeyUrlForPath_/a/b.pdf".
        preferences.removePreference("prefsKeyUrlForPath_${file.path}")

        val intent = activity.intentFor<FileUploadService>(
            "item" to file.path
        )
        // Extras are added after the path, so an "item" key inside them replaces the path.
        if (extras != null)
            intent.putExtras(extras)

        activity.startServiceCompat(intent)
    }
}
