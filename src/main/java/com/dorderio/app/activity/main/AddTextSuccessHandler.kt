/*
 * Trims surrounding double quotes from the text result and passes it to openAddLayers.
 */
package com.dorderio.app.activity.main

internal class AddTextSuccessHandler(val editor: DesignEditorActivity) : (String) -> Unit {

  override fun invoke(url: String) {
    editor.openAddLayers(url.trim('"'))
  }
}
