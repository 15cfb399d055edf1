/*
 * Dialog-confirm callback that starts the upgrade flow. It stores an UpgradeLaunchAction on
 * Dorderio built from the current activity's class, sets debugEnabled, notifies the iab through
 * onFeedbackSent, then opens LandingActivity for a result.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.app.utilities.startForResult
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity

class UpgradeConfirmAction(
    private val iab: SubscriptionIab,
    private val product: String
) : Function1<DialogInterface, Unit>
{
    override fun invoke(ignore: DialogInterface) {
        // activityClass is null when the iab has no activity, and the action is stored before
        // LandingActivity is started.
        Dorderio.activityAction = UpgradeLaunchAction(iab.activity?.javaClass, iab, product)
        Dorderio.debugEnabled = true

        iab.onFeedbackSent()

        // Does nothing without an activity; 1122 matches the request code UpgradeLaunchAction uses
        // for reasons that do not mention brand kit.
        iab.activity?.startForResult(
            LandingActivity::class.java,
            1122,
            "UPGRADE_FLOW" to isOfflineMode,
            "REDIRECT_FROM_GUEST_MODE" to true
        )
    }
}
