/*
 * Starts the bleed print step unless an export is pending; the check runs when invoked, so a
 * delayed call made during an export does nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.main.DesignEditorActivity.PrintStep.BLEED

internal class BleedStepStarter(private val activity: DesignEditorActivity) : Function0<Unit> {
  override fun invoke() {
    if (!activity.isExportPending)
      activity.runPrintStep(BLEED)
  }
}
