package com.dorderio.app.activity.main

import android.webkit.WebView
import app.util.getEditorParams
import com.dorderio.invitations.R

/**
 * Nothing happens if the web view is not found; results and errors go to the two callbacks.
 */
internal class CompareStoredHistoryVersion(private val editor: DesignEditorActivity) : () -> Unit {

  /**
   * Asks the editor for the current history version and compares it with the latest stored version
   * of the current page.
   */
  override fun invoke() {
    (editor.findCachedViewById(R.id.webView) as WebView?)?.getEditorParams(arg = "history", tag = "current",
      onComplete = CompareStoredHistoryVersionError(editor),
      onResult = CompareStoredHistoryVersionResult(editor))
  }
}
