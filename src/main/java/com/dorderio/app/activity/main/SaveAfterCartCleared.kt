/*
 * Runs savePage on the activity with the stored autoSave flag.
 */
package com.dorderio.app.activity.main


class SaveAfterCartCleared(private val activity: DesignEditorActivity, private val autoSave: Boolean) : Function0<Unit> {
  override fun invoke() {
    activity.savePage(autoSave)
  }
}
