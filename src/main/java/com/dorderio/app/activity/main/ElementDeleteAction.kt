/*
 * Deferred action that deletes its captured elements through DesignEditorActivity.deleteElements
 * on the given activity, passing true.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

internal class ElementDeleteAction(
  private val elements: List<EditorElement>,
  private val activity: DesignEditorActivity
) : () -> Unit {
  override fun invoke() {
    DesignEditorActivity.deleteElements(elements, activity, true)
  }
}
