/*
 * After sign-in, success sets hasRetriedSignIn and retries savePage with autoSave; failure shows a
 * request error and destroys the editor.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showRequestError

class SaveRetryAfterSignIn(private val activity: DesignEditorActivity, private val autoSave: Boolean) : Function1<Boolean, Unit> {
  override fun invoke(p1: Boolean) {
    if (p1) {
      activity.hasRetriedSignIn = true
      activity.savePage(autoSave)
    } else {
      activity.showRequestError()
      activity.destroyEditor()
    }
  }
}
