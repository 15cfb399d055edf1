/*
 * Retries printing through performActionOnSave with PRINT; ImageQualityCheckFinishedListener uses
 * it as its snackbar retry action.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.main.DesignEditorActivity.ActionOnSave.PRINT

internal class PrintRetryAction(private val activity: DesignEditorActivity) : Function0<Unit> {
  override fun invoke() {
    activity.performActionOnSave(PRINT)
  }
}
