/*
 * Handles the editor's reply with its current history version. A parsed value of zero or more is
 * stored on the editor. Then, for the current page, unless it is in changedElementIds, a version
 * stored in prefs that is greater than the current one starts an async restore; otherwise the page
 * is selected. Unparsable or negative replies are only logged.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.parseIntegerLocalized
import com.dorderio.core.util.doAsyncLogged
import app.core.logInfo
import app.core.logWarning

internal class CompareStoredHistoryVersionResult(private val editor: DesignEditorActivity) : (String) -> Unit {

  override fun invoke(result: String) {
    result.trim().parseIntegerLocalized().takeIf { it != null && it > -1 }?.let { currentVersion ->
      editor.currentVersion = currentVersion
      // currentPage counts from 1, and getOrNull yields null for an index out of range.
      val page = editor.project?.pages?.getOrNull(editor.currentPage - 1)

      if (page == null || page.id !in editor.changedElementIds) {
        val restoreVersionToStore = page?.let {
          prefs.getInt("prefsKeyLatestVersionStoredForId_${page.id}", -1)
        } ?: -1

        if (restoreVersionToStore > -1)
          logInfo("Found stored version $restoreVersionToStore")
        if (page == null)
          logWarning(Exception("Unable to restore version for project ${editor.project} (ID ${editor.projectId} and ${editor.project?.pages?.size ?: 0} pages) and page ${editor.currentPage}, current page ID not found"))
        else if (restoreVersionToStore > currentVersion) {
          logInfo("Offering to restore version $restoreVersionToStore, could be newer than current $currentVersion")
          editor.doAsyncLogged(DesignEditorActivityRestoreHistoryAsync(page, restoreVersionToStore, editor))
        } else editor.setPageSelected(page, true)
      }
    } ?: logWarning("Invalid current history version result: $result")
  }
}
