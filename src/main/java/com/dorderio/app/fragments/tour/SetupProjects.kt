/*
 * An onboarding alert dialog where the user ticks project types in llUserProjects, whose checkbox
 * children match UserProjectsType ordinals by index. initContent prefills the boxes from cached
 * "dorderio_specific_use" values. submit() turns the ticked boxes back into lower-case names and
 * saves them with updateUserDetails. On success it logs each name to Analytics and then opens the
 * formats setup dialog.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import app.callbacks2.Analytics
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserProjectsType
import app.onboarding.SetupDialogFragment
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.getStackTraceString
import com.dorderio.core.util.getTrimmedText
import app.core.log
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.invitations.R
import kotlinx.android.synthetic.main.dialog_setup_projects.*

class SetupProjects : SetupDialogFragment() {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    override val dialogType = DialogScreenFragment.Type.ALERT
    override fun getScreen() = DialogScreen.SETUP_PROJECTS
    override val layoutRes: Int get() = R.layout.dialog_setup_projects

    override fun configureAlert(db: AlertDialog.Builder) {
        with(db) {
            // The click is handled in onShow so that the dialog stays open
            setPositiveButton(R.string.next) { _, _ -> }
            setNegativeButton(R.string.back) { _, _ -> activity?.onBackPressed() }
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        // The free-text field is visible only while the "other" box is checked.
        cbOther.setOnCheckedChangeListener { _, on ->
            etOther.visibility = if (on) View.VISIBLE else View.GONE
        }

        // The keyboard action submits just as the Next button does.
        etOther.onImeAction { submit() }

        Cache.userDetails?.get("dorderio_specific_use")?.forEach { projectType ->
            val error = try {
                // A stored value is upper-cased and looked up as an enum, and its ordinal picks
                // the checkbox. An unknown value throws IllegalArgumentException, which is logged
                // and kept as the error.
                val c = llUserProjects.getChildAt(UserProjectsType.valueOf(projectType.toUpperCaseUs()).ordinal)
                (c as CheckBox).isChecked = true
                null
            } catch (t: Throwable) {
                log(2, getStackTraceString(t))
                t
            }
            // Values that are not a known type are the "other" option with free text
            if (error != null && projectType.startsWith(UserProjectsType.OTHER_PROJECTS.toLowerCaseName())) {
                // For example, the OTHER_PROJECTS lower-case prefix followed by " zines" fills
                // etOther with "zines" and checks the box.
                etOther.setText(projectType.removePrefix(UserProjectsType.OTHER_PROJECTS.toLowerCaseName()).trim())
                cbOther.isChecked = true
            }
        }
    }

    override fun onShowAlertDialog(d: AlertDialog) {
        super.onShowAlertDialog(d)
        // The listener is replaced after show, so an empty selection only toasts and the dialog
        // stays open.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit() }
    }

    fun submit() {
        // Child i is mapped to UserProjectsType.values()[i], so an extra child beyond the enum
        // count throws.
        val projectsSelected = (0 until llUserProjects.childCount).mapNotNull { i ->
            if ((llUserProjects.getChildAt(i) as CheckBox).isChecked) {
                UserProjectsType.values()[i]
            } else {
                null
            }
        }

        if (projectsSelected.isEmpty()) {
            showFragmentToast(R.string.please_select_at_least_one_option)
        } else if (progressMain?.visibility != View.VISIBLE) {
            setProgress(View.VISIBLE)

            val projectSpecificUses = projectsSelected.map {
                // Only OTHER_PROJECTS gets the free text appended after a space, which is the
                // format initContent parses back.
                it.toLowerCaseName() + if (it == UserProjectsType.OTHER_PROJECTS && etOther.getTrimmedText().isNotEmpty()) " ${etOther.getTrimmedText()}" else ""
            }

            // Each use is sent as its own "dorderio_specific_use" pair, and onResult hides the
            // progress view before onSuccess logs one event per use.
            activity?.updateUserDetails(
                *projectSpecificUses.map { "dorderio_specific_use" to it }.toTypedArray(),
                onResult = { _ -> setProgress(View.GONE); true },
                onSuccess = {
                    projectSpecificUses.forEach { usage ->
                        Analytics.logEvent("dorderio_specific_use", mapOf("value" to usage))
                    }

                    showDialog(DialogScreen.SETUP_FORMATS, false)
                }
            )
        }
    }
}
