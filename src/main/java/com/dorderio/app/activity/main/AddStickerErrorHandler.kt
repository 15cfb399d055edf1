/*
 * Forwards any error from adding a sticker to handleEditorError.
 */
package com.dorderio.app.activity.main

internal class AddStickerErrorHandler(
  val editor: DesignEditorActivity
) : (Throwable) -> Unit {

  override fun invoke(t: Throwable) {
    editor.handleEditorError(t)
  }
}
