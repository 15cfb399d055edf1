/*
 * Works out which local file a scheduled import refers to, then decides on the UI thread how the
 * import continues. The owner's item id is read either as an http URL, whose file path is looked
 * up in default preferences, or as a plain file path. With no item id, a picked content URI is
 * copied into a temp folder and its original path is saved. A saved password for the file's path
 * is decrypted and a display name is chosen. On the UI thread an existing file gets its page count
 * from a password check, a URL is loaded as a project, and otherwise the page count becomes -2
 * before attemptImport runs.
 */
package com.dorderio.app.utilities

import android.content.Intent
import org.jetbrains.anko.AnkoAsyncContext
import app.core.AppLogger
import app.display.getDefaultPreferences
import app.display.getString
import app.display.putString
import app.display.res2String
import com.dorderio.app.model.Project
import app.util.BridgeUtils
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.toast
import com.dorderio.invitations.R
import java.io.File
import org.jetbrains.anko.uiThread

class AttemptImportAction(val owner: ScheduledImport) : (AnkoAsyncContext<ToolbarActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<ToolbarActivity>) {
        var file: File? = null
        // An item id that fails AppLogger.startsWithHttp leaves url null and is used as a file
        // path in the next branch.
        val url = owner.itemId?.takeIf { AppLogger.startsWithHttp(it) }

        if (url != null) {
            file = File(getDefaultPreferences().getString("prefsKeyPdfFilePathForUrl_$url"))
        } else if (owner.itemId != null) {
            file = File(owner.itemId!!)
        } else if (owner.uri != null) {
            asyncContext.weakRef.get()?.let { activity ->
                val folderActivity = asyncContext.weakRef.get() ?: return
                // Copy the picked content into a local file, showing progress once its name is known
                val (fromUri, original) = activity.fileFrom(Intent().setData(owner.uri), folderActivity.getTempContentUriFolder(), false, true, acquiredFileName = { name ->
                    asyncContext.uiThread { toolbarActivity ->
                        if (toolbarActivity.isProgressShowing())
                            toolbarActivity.showProgress(R.string.fetching_file_s.res2String(name))
                    }
                })

                file = fromUri

                // The original path is keyed by the temp copy's path, so later lookups start from
                // the copy.
                if (file != null && original != null)
                    putString(userPrefs(), "prefsKeyOriginalPathForPath_${file!!.path}", original)
            }
        }

        val path: String = file?.path ?: ""
        val password = AppLogger.decrypt(userPrefs().getString("prefsKeyPdfPasswordForPath_$path"))
        // The name saved for a URL wins over the file's own name, and "PDF" is used only when
        // neither is present.
        val name = when {
            url != null -> getDefaultPreferences().getString("prefsKeyNameForUrl_$url")
            file != null -> file!!.name
            else -> "PDF"
        }

        // Each branch goes on only if dismissProgress2 returns true, and the first branch also
        // needs the file to exist on disk.
        asyncContext.uiThread { activity ->
            if (file != null && file!!.exists() && activity.dismissProgress2()) {
                owner.pageCount = BridgeUtils.pdfPasswordStatus(activity, file!!, password)
                owner.attemptImport()
            } else if (url != null && activity.isProgressShowing()) {
                activity.showProgress(R.string.fetching_file_s.res2String(name))

                val project = Project.projectFromUrl(url, name)
                validateProjectCallback(activity, project) { loaded ->
                    val current = owner.activityRef.get()
                    // The callback re-reads the owner's weak activity reference, so a finished
                    // activity ends the import silently.
                    if (current != null && current.dismissProgress2()) {
                        if (loaded != null) {
                            owner.pageCount = loaded.pageCount
                            owner.attemptImport()
                        } else {
                            owner.activityRef.get()?.toast(R.string.the_selected_file_seems_to_be_missing)
                        }
                    }
                }
            } else if (activity.dismissProgress2()) {
                owner.pageCount = -2
                owner.attemptImport()
            }
        }
    }
}
