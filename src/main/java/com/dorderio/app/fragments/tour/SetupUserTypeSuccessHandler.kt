package com.dorderio.app.fragments.tour

import app.callbacks2.Analytics
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.UserType
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.app.utilities.paramsOf
import com.dorderio.app.model.Incentives

/**
 * Success callback of the user type submission: logs the choice and opens the next setup dialog.
 */
internal class SetupUserTypeSuccessHandler(private val selection: UserType, private val owner: SetupUserType) : () -> Unit {
    override fun invoke() {
        Analytics.logEvent("dorderio_general_use", paramsOf("value", selection.toLowerCaseName()))
        Incentives.grant(Incentive.SETUP_START)
        // PERSONAL continues to the projects dialog. Every other type continues to the business
        // dialog.
        owner.showDialog(if (selection == UserType.PERSONAL) DialogScreen.SETUP_PROJECTS else DialogScreen.SETUP_BUSINESS)
    }
}
