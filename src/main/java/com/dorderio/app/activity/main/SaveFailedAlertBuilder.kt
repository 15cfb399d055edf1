/*
 * Fills the save-failed alert: Save always retries, and Exit appears only when the design is
 * stored locally. Help appears only on a steady network, and then only if isHistoryLoading is
 * already set or currentVersion is -1 or lower. Otherwise the code sets isHistoryLoading for a
 * stored version and logs that contact is blocked.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder
import app.core.log
import app.core.logError

class SaveFailedAlertBuilder(
    private val informDesignStoredLocally: Boolean,
    private val networkAlwaysAvailable: Boolean,
    private val networkEverSlow: Boolean,
    private val networkStatus: String,
    private val activity: DesignEditorActivity,
    private val error: String
) : Function1<AlertBuilder<*>, Unit> {
  override fun invoke(p1: AlertBuilder<*>) {
    p1.apply {
      positiveButton(R.string.save, SaveFailedSaveAction(activity))
      if (informDesignStoredLocally)
        negativeButton(R.string.exit, SaveFailedExitAction(activity))
      // On a steady network, the first failure with a stored version only sets the flag; a later
      // failure, once the flag is set, offers Help.
      if (networkAlwaysAvailable && !networkEverSlow)
        if (!activity.isHistoryLoading && activity.currentVersion > -1) {
          activity.isHistoryLoading = true
          log("User blocked from contacting us with saving_issue until saving fails again")
        } else
          neutralPressed(R.string.help, SaveFailedHelpAction(activity, error))
      else {
        logError(
            Exception(
                "User blocked from contacting us with saving_issue, network status $networkStatus"
                    .let {
                      // Appends the earlier status held in pendingSelectJs when it differs from
                      // the current one.
                      if (networkStatus != activity.pendingSelectJs)
                        "$it changed from ${activity.pendingSelectJs}"
                      else
                        it
                    }))

        if (!activity.isHistoryLoading && activity.currentVersion > -1) {
          activity.isHistoryLoading = true
          log("User blocked from contacting us with saving_issue until saving fails with non-network related error")
        }
      }
    }
  }
}
