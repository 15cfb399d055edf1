/*
 * Forwards any error from adding text to the editor's handleEditorError.
 */
package com.dorderio.app.activity.main

internal class AddTextErrorHandler(
  val editor: DesignEditorActivity
) : (Throwable) -> Unit {

  override fun invoke(t: Throwable) {
    editor.handleEditorError(t)
  }
}
