/*
 * Forwards errors from the history version query to handleEditorError.
 */
package com.dorderio.app.activity.main

internal class CompareStoredHistoryVersionError(private val editor: DesignEditorActivity) : (Throwable) -> Unit {

  override fun invoke(t: Throwable) {
    editor.handleEditorError(t)
  }
}
