/*
 * Save button handler that calls savePage again with no arguments.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class SaveFailedSaveAction(private val activity: DesignEditorActivity) : Function1<DialogInterface, Unit> {
  override fun invoke(p1: DialogInterface) {
    activity.savePage()
  }
}
