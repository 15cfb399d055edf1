/*
 * Processes a notifications response. It reads any pending import status stored in preferences,
 * keeps only "doc" notifications, clears the cache when any of them is "parsed", and reports
 * through the callback whether the import status moved on.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.util.fromJson
import app.core.logException
import app.model.FileUploadEvent
import app.network.NetworkResult
import org.json.JSONObject
import com.dorderio.app.model.ImportStatusType
import com.dorderio.app.model.NotificationListType

class CheckForNewNotificationsCallback(val callback: ((Boolean) -> Unit)?, val context: Context) : (NetworkResult<JSONObject>) -> Unit {
    override fun invoke(result: NetworkResult<JSONObject>) {
        val importStatus: FileUploadEvent? = try {
            // A stored "{}" counts as no status. A parse error is logged and also treated as no
            // status.
            preferences.getString("prefsKeyPdfImportStatus", null)?.takeIf { it != "{}" }?.fromJson(ImportStatusType())
        } catch (t: Throwable) {
            logException(6, t)
            null
        }

        val updatedDocsList = result.result?.optJSONArray("notifications")?.toString()?.fromJson(NotificationListType())?.filter { it.type == "doc" }

        val shouldClearLibraryCache = updatedDocsList?.any { it.status == "parsed" } == true

        // Stays true when nothing is pending. It becomes false when a status is pending and no doc
        // notification matches it.
        var updated = true

        if (updatedDocsList == null) {
            if (importStatus != null)
                updated = false
        } else {
            if (shouldClearLibraryCache)
                clearCache(context)

            if (importStatus != null) {
                updated = false
                // Every doc with a URL is passed to handleImportStatus, even after one has
                // matched. With two docs where one returns true, updated ends up true.
                updatedDocsList.forEach {
                    if (it.url != null && handleImportStatus(context, importStatus, it.url!!, it.status, 0))
                        updated = true
                }
            }
        }

        callback?.invoke(updated)
    }
}
