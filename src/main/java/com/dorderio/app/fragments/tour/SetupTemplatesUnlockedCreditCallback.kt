/*
 * Callback that receives the fetched credit and shows it on the owner screen, making sure the
 * available actions are stored first.
 */
package com.dorderio.app.fragments.tour

import app.display.getDefaultPreferences
import com.dorderio.core.util.getObject
import com.dorderio.app.utilities.fetchAvailableActions
import app.model.AvailableActionListType
import app.core.isActive

/**
 * Receives the fetched credit; fetches the available actions first when none are stored yet.
 */
internal class SetupTemplatesUnlockedCreditCallback(private val owner: SetupTemplatesUnlocked) : (Int?) -> Unit {
    override fun invoke(credit: Int?) {
        when {
            // With stored actions, the credit is shown directly. With none stored, actions are
            // fetched and the credit is shown only if that fetch returns true. A null credit shows
            // a connection error, and only while the owner is active.
            credit != null && getDefaultPreferences().getObject("prefsKeyAvailableActions", AvailableActionListType()).isNotEmpty() -> owner.showCredits(credit)
            credit != null -> owner.activity?.fetchAvailableActions { if (it == true) owner.showCredits(credit) else if (owner.isActive) SetupTemplatesUnlocked.showConnectionError(owner) }
            owner.isActive -> SetupTemplatesUnlocked.showConnectionError(owner)
        }
    }
}
