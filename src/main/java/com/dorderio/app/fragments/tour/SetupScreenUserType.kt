/*
 * First setup step, where the user picks exactly one use type from a toggle group and any earlier
 * cached choice is preselected. onSubmit sends the choice's lowercase name through the setup
 * dialog. On success it logs the choice, grants the setup-start incentive and opens the projects
 * screen for personal use, or the business screen for every other type.
 */
package com.dorderio.app.fragments.tour

import app.callbacks2.Analytics
import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.showSetupDialog
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.invitations.R
import com.dorderio.app.utilities.paramsOf
import com.dorderio.app.model.Incentives
import kotlinx.android.synthetic.main.fragment_setup_user_type.*
import app.onboarding.SetupScreenBase
import app.onboarding.UserTypeToggleListener
import app.core.log
import app.core.stackTraceString

class SetupScreenUserType : SetupScreenBase() {

    companion object {
        const val requestCode = 0
    }

    override val screen = Screen.SETUP_USER_TYPE

    override val layoutId = R.layout.fragment_setup_user_type

    override fun onCreateView(state: Bundle?) {
        rgUserType.addOnButtonCheckedListener(UserTypeToggleListener(this))
        postNextEnabled(rgUserType.checkedButtonIds.isNotEmpty())

        // The cached value is upper-cased and matched by enum name; an unknown name makes valueOf
        // throw, which is only logged and leaves nothing checked.
        Cache.userDetails?.get("dorderio_general_use")?.firstOrNull()?.toUpperCaseUs()?.let {
            runCatching { rgUserType.check(when (UserType.valueOf(it)) {
                UserType.PERSONAL -> R.id.rbPersonal
                UserType.BUSINESS -> R.id.rbBusiness
                UserType.EMPLOYER -> R.id.rbEmployer
                UserType.CLIENTS -> R.id.rbClients
                UserType.NONPROFIT -> R.id.rbNonprofit
            })
            }.onFailure { e ->
                log(2, stackTraceString(e))
            }
        }
    }

    override fun onSubmit() {
        // Guards against a second submit while the request is in flight.
        if (isProgressHidden) {
            val group = rgUserType ?: return

            setProgressVisibility(View.VISIBLE)
            // Maps the single checked id to the constant at that button's child index, so the
            // buttons must follow UserType's declaration order.
            val selection = UserType.values()[group.indexOfChild(group.findViewById(group.checkedButtonId))]

            activity?.showSetupDialog(
                "dorderio_general_use" to selection.toLowerCaseName(),
                onError = { _ ->
                    setProgressVisibility(View.GONE)
                    true
                }
            ) {
                Analytics.logEvent("dorderio_general_use", paramsOf("value", selection.toLowerCaseName()))
                Incentives.grant(Incentive.SETUP_START)
                showScreen(if (selection == UserType.PERSONAL) Screen.SETUP_PROJECTS else Screen.SETUP_BUSINESS)
            }
        }
    }
}
