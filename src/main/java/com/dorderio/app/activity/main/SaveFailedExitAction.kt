/*
 * Exit button handler: logs that the user left with the current version stored locally, then
 * destroys the editor.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import app.core.logInfo

class SaveFailedExitAction(private val activity: DesignEditorActivity) : Function1<DialogInterface, Unit> {
  override fun invoke(p1: DialogInterface) {
    logInfo("User force exited editor after saving_issue and version ${activity.currentVersion} already stored locally")
    activity.destroyEditor()
  }
}
