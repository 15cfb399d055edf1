/*
 * Setup step where the user ticks one or more project kinds, with free text for the other kind;
 * the user type step opens it when personal use is chosen. onCreate resolves the user type from
 * cached user details, onActivityCreated leaves the screen when none was found, and onCreateView
 * builds the description and restores earlier choices. onSubmit turns the checked buttons into
 * lowercase names and sends them through the setup dialog. On success it logs them, refreshes
 * credit and available actions and finishes the activity.
 */
package com.dorderio.app.fragments.tour

import app.callbacks2.Analytics
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import app.display.getString
import app.display.getStringWithArgs
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserProjectsType
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.fetchAvailableActions
import com.dorderio.app.utilities.fetchCreditNoCallback
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showSetupDialog
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import com.dorderio.app.utilities.paramsOf
import kotlinx.android.synthetic.main.fragment_setup_projects.*
import app.onboarding.ProjectsToggleListener
import app.onboarding.SetupScreenBase
import app.core.fromHtmlCompat
import app.core.isReady
import app.core.log
import app.core.logIt
import app.core.stackTraceString

class SetupScreenProjects : SetupScreenBase() {

    companion object {
        const val requestCode = 0
    }

    override val screen = Screen.SETUP_PROJECTS

    override val layoutId = R.layout.fragment_setup_projects

    /**
     * Stays null when no cached general-use value matches a UserType name.
     */
    var userType: UserType? = null

    override fun onCreateView(state: Bundle?) {
        // A null userType leaves the description empty; otherwise the type's colored HTML is
        // inserted into the string and parsed.
        tvDescription.text = userType?.run { getStringWithArgs(R.string.i_want_to_create_content_for_s_to_help_me_with, toColoredHtml(activity)).fromHtmlCompat() }
        llUserProjects.addOnButtonCheckedListener(ProjectsToggleListener(this))
        postNextEnabled(llUserProjects.checkedButtonIds.isNotEmpty())
        etOther.onImeAction { onSubmit() }

        // Earlier answers are applied once the group is laid out. Each value is upper-cased and
        // looked up by enum name, and a failed lookup is caught per value, so one bad entry does
        // not stop the rest.
        Cache.userDetails?.get("dorderio_specific_use")?.let { specificUse ->
            llUserProjects.onLaidOut {
                specificUse.forEach {
                    runCatching {
                        val projectType = UserProjectsType.valueOf(it.toUpperCaseUs())
                        check(when (projectType) {
                            UserProjectsType.SCHOOL_AND_UNIVERSITY -> R.id.cbSchoolAndUniversity
                            UserProjectsType.JOB_HUNTING -> R.id.cbJobHunting
                            UserProjectsType.PARTY_PLANNING -> R.id.cbPartyPlanning
                            UserProjectsType.FAMILY -> R.id.cbFamily
                            UserProjectsType.PERSONAL_PLANNING_AND_GOAL_SETTING -> R.id.cbPersonalPlanningAndGoalSetting
                            UserProjectsType.ARTISTIC_AND_CREATIVE_PROJECTS -> R.id.cbArtisticAndCreative
                            UserProjectsType.RELIGIOUS_PROJECTS -> R.id.cbReligiousProjects
                            UserProjectsType.ASPIRING_ENTREPRENEUR -> R.id.cbAspiringEntrepeneur
                            UserProjectsType.OTHER_PROJECTS -> R.id.cbOther
                        })
                    }.onFailure { e ->
                        log(2, stackTraceString(e))

                        // A value that is not a known type may be the "other" entry followed by free text
                        if (it.startsWith(UserProjectsType.OTHER_PROJECTS.toLowerCaseName())) {
                            etOther?.setText(it.removePrefix(UserProjectsType.OTHER_PROJECTS.toLowerCaseName()).trim())
                            cbOther?.isChecked = true
                        }
                    }
                }
            }
        }
    }

    override fun onSubmit() {
        // Ignores taps while a submission is in flight; the progress view is hidden again only on
        // error.
        if (isProgressHidden) {
            val group = llUserProjects ?: return

            setProgressVisibility(View.VISIBLE)

            // Maps each checked id to the constant at that button's child index, so the buttons
            // must follow UserProjectsType's declaration order; a checked button at child index 2
            // yields values()[2].
            val projectsSelection = group.checkedButtonIds.map { UserProjectsType.values()[group.indexOfChild(group.findViewById(it))] }

            val selectionValues = projectsSelection.map {
                // Only OTHER_PROJECTS carries extra text: with etOther holding "x", the value is
                // its lowercase name, a space and "x".
                it.toLowerCaseName() + if (it == UserProjectsType.OTHER_PROJECTS && etOther.trimmedText.isNotEmpty()) " ${etOther.trimmedText}" else ""
            }

            // Sends one "dorderio_specific_use" pair for each selection, plus the current night
            // mode as "default_ui".
            activity?.showSetupDialog(
                    *(selectionValues.map { "dorderio_specific_use" to it } + ("default_ui" to getThemeName(AppCompatDelegate.getDefaultNightMode()))).toTypedArray(),
                    onError = { _ ->
                        setProgressVisibility(View.GONE)
                        true
                    }
            ) {
                // Each selection is logged as its own event.
                selectionValues.forEach { Analytics.logEvent("dorderio_specific_use", paramsOf("value", it)) }
                activity?.fetchCreditNoCallback()
                activity?.fetchAvailableActions()
                activity?.finish()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no resolved type, the error is logged with the stored details preference as its
        // message and a contact dialog is shown. The user then goes back one screen, or to the
        // user type step when nothing is on the back stack.
        if (userType == null) {
            val ise = IllegalStateException(prefs.getString("prefsKeyDetails"))
            ise.logIt()

            activity?.showContactErrorDialog(throwable = ise)

            if (isReady && parentFragmentManager.backStackEntryCount > 0)
                parentFragmentManager.popBackStack()
            else
                showScreen(Screen.SETUP_USER_TYPE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the first cached general-use value is used; an unknown name leaves userType null.
        Cache.userDetails?.get("dorderio_general_use")?.firstOrNull()?.let {
            userType = UserType.values().firstOrNull { type -> type.name == it.toUpperCaseUs() }
        }
    }
}
