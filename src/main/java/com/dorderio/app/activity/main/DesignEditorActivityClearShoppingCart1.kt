/*
 * Wraps a callback so that invoking this object just runs andDo.
 */
package com.dorderio.app.activity.main

internal class DesignEditorActivityClearShoppingCart1(private val andDo: () -> Unit) : () -> Unit {

  override fun invoke() {
    andDo()
  }
}
