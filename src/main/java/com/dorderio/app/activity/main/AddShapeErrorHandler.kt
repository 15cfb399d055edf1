/*
 * Forwards any error from adding a shape to handleEditorError.
 */
package com.dorderio.app.activity.main

internal class AddShapeErrorHandler(
  private val editor: DesignEditorActivity
) : (Throwable) -> Unit {

  override fun invoke(t: Throwable) {
    editor.handleEditorError(t)
  }
}
