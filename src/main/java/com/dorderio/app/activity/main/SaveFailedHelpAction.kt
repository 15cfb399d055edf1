/*
 * Help button handler: contacts support under "saving_issue", wrapping the stored error text in an
 * exception.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class SaveFailedHelpAction(private val activity: DesignEditorActivity, private val error: String) : Function1<DialogInterface, Unit> {
  override fun invoke(p1: DialogInterface) {
    activity.contactSupport("saving_issue", Exception("Editor exception: $error"))
  }
}
