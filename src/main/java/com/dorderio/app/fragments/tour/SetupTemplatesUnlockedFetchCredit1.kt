package com.dorderio.app.fragments.tour

import app.display.getDefaultPreferences
import com.dorderio.core.util.getObject
import com.dorderio.app.utilities.fetchAvailableActions
import app.model.AvailableActionListType
import app.core.isActive

/**
 * Receives the fetched credit; fetches the available actions first when none are stored yet.
 */
internal class SetupTemplatesUnlockedFetchCredit1(private val owner: SetupTemplatesUnlocked) : (Int?) -> Unit {
    /**
     * A null credit only shows the fallback, and only while the owner is active.
     */
    override fun invoke(sd: Int?) {
        when {
            sd != null && getDefaultPreferences().getObject("prefsKeyAvailableActions", AvailableActionListType()).isNotEmpty() -> owner.showCredits(sd)
            // If no actions are stored, they are fetched first. Any result other than true shows
            // the fallback instead of the credit.
            sd != null -> owner.activity?.fetchAvailableActions { if (it == true) owner.showCredits(sd) else if (owner.isActive) SetupTemplatesUnlocked.showConnectionError(owner) }
            owner.isActive -> SetupTemplatesUnlocked.showConnectionError(owner)
        }
    }
}
