package com.dorderio.app.model

import app.model.AvailableAction

/**
 * What happens when the user reaches an incentive: it is offered on the open screens, or counted
 * as earned.
 */
object IncentiveHelper {
    /**
     * Asks the open screens to offer the incentive.
     */
    @JvmStatic
    fun showIncentive(incentive: Incentive) = Event("cmdShowIncentive", incentive.name).post(0L)

    /**
     * Counts the incentive's action as done and lets the credit views refresh.
     */
    @JvmStatic
    fun grant(incentive: Incentive) {
        AvailableAction.reportCompleted(incentive)
        Event("cmdNotifyCreditChanged").post(0L)
    }
}
