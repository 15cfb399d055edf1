/*
 * Forwards any error from adding a video to handleEditorError.
 */
package com.dorderio.app.activity.main

internal class AddVideoErrorHandler(private val editor: DesignEditorActivity) : (Throwable) -> Unit {

  override fun invoke(t: Throwable) {
    editor.handleEditorError(t)
  }
}
