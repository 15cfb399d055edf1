/*
 * Handles the discard choice for a stored page version by logging the request, reselecting the
 * page in the owner, and deleting the page's cached SVG file.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.utilities.getPrefs
import app.core.AppLogger
import app.display.removePreference
import app.model.Page

internal class DesignEditorActivityDiscardVersion(
    private val version: Int,
    private val owner: DesignEditorActivity,
    private val page: Page
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        AppLogger.logWarning("User requested to discard version $version")
        owner.setPageSelected(page, true)
        page.svgCacheFile.delete()
        // The key is built from the page id, and it is the same key under which
        // DesignEditorActivityRestoreVersion writes the version number.
        getPrefs().removePreference("prefsKeyLatestVersionStoredForId_${page.id}")
    }
}
