/*
 * Writes a returned SVG string to a page's cache file and records in preferences which version was
 * stored. Any failure is logged as a warning.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.getPrefs
import app.display.putInt2
import app.core.AppLogger
import app.model.Page
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class StoreHistoryVersion(
    private val page: Page,
    private val version: Int,
    private val editor: DesignEditorActivity
) : (JSONObject, JSONArray?, String?) -> Unit {

    override fun invoke(json: JSONObject, array: JSONArray?, s: String?) {
        try {
            val content = s!!
            // Written to a .tmp sibling, then renamed over the cache file, so the cache file is
            // replaced in one step; a failed rename throws through check.
            val tmp = File(page.svgCacheFile.path + ".tmp")
            tmp.outputStream().use { os ->
                content.byteInputStream().use { it.copyTo(os) }
            }
            check(tmp.renameTo(page.svgCacheFile)) { "Unable to replace ${page.svgCacheFile}" }

            // Reached only after the file was replaced; a null s or any I/O error jumps to the
            // catch, so the version is not recorded.
            getPrefs().putInt2("prefsKeyLatestVersionStoredForId_${page.id}", version)

            AppLogger.logInfo("Successfully stored version $version")
        } catch (t: Throwable) {
            AppLogger.logWarning(
                Exception(
                    "Unable to store current version $version for project ${editor.project} (ID ${editor.projectId}) and design ${page.id}",
                    t
                )
            )
        }
    }

}
