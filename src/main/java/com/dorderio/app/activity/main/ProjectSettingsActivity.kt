/*
 * Shows a project's name, description and privacy, taken from the "argProject" extra, and saves
 * any changes with a PATCH request when the user leaves the screen. The edited privacy choice
 * lives in isPublic and isTeamShared, which listener classes receive this activity to work with,
 * and updatePrivacyButtons redraws the labels from those fields. handleScreenBack compares the
 * fields and trimmed texts with the project, then sends only when something differs. The callback
 * copies the values into the project on success, then updates caches, dismisses progress and
 * finishes on either outcome.
 */
package com.dorderio.app.activity.main

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectCaches
import com.dorderio.app.network.FirestarterK
import app.network.NetworkResult
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getCompanyIdForApi
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.projectSettings
import com.dorderio.app.utilities.toastIfOffline
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.getTrimmedText
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.dialogs.ServerUrls
import app.listeners.DispatchingClickListener
import kotlinx.android.synthetic.main.activity_project_settings.*
import org.json.JSONObject
import app.ui.CheckedChangeListener
import app.ui.ProjectSettingsClickListener

class ProjectSettingsActivity : ToolbarActivity() {
    /**
     * Public wrapper around findCachedViewById so code outside this class can look up the cached
     * views.
     */
    fun findCachedView(id: Int): View? = findCachedViewById(id)

    lateinit var project: Project
    /**
     * Hold the unsaved privacy choice; the saved values stay in project until a request returns
     * 200.
     */
    var isPublic = false
    var isTeamShared = false

    override val layoutId = R.layout.activity_project_settings

    override fun onRestoreState(savedInstanceState: Bundle?) {
        // Registers each view with its test key in projectSettings.
        projectSettings.textField.projectName.set(etProjectName)
        projectSettings.textField.description.set(etProjectDescription)
        projectSettings.switch.public.set(sPublic)
        projectSettings.button.privacy.set(bPrivacy)
        projectSettings.button.copyProjectLink.set(bCopyLink)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.project_settings)

        // Without the extra a default Project is used, and the check below closes the screen if
        // its encodedId is empty, since the request path needs that id.
        project = intent.extras?.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {}) ?: Project()

        if (project.encodedId.isEmpty()) {
            finish()
            return
        }

        // The counter appears only once the text reaches the limit: 254 characters hides it, 255
        // shows it. The same limit gates saving in handleScreenBack.
        tilName.setCounterMaxLength(255)
        etProjectName.addOnTextChangedListener { s, _, _, _ ->
            tilName.setCounterEnabled(s.length >= tilName.counterMaxLength)
        }
        etProjectName.setText(project.title)
        etProjectDescription.setText(project.description)
        isPublic = project.isPublic
        isTeamShared = project.isTeamShared

        // Three cases: sharers get a privacy button with a click listener; otherwise the creator
        // gets the visible switch and a button with a transparent icon; anyone else sees no
        // privacy section.
        if (project.canShare) {
            bPrivacy.setOnClickListener(ProjectSettingsClickListener(this, 0))
        } else {
            if (project.isCreatedByCurrentUser) {
                sPublic.setVisibility(View.VISIBLE)
                sPublic.setChecked(isPublic)
                sPublic.setOnCheckedChangeListener(CheckedChangeListener(this, 0))
                bPrivacy.iconTint = ColorStateList.valueOf(Color.TRANSPARENT)
                bPrivacy.setOnClickListener(ActivityClickListener2(this, 4))
            } else {
                tvPrivacy.setVisibility(View.GONE)
                llPrivacy.setVisibility(View.GONE)
            }
        }

        bCopyLink.setOnClickListener(ProjectSettingsClickListener(this, 1))
        updatePrivacyButtons()
    }

    fun updatePrivacyButtons() {
        // Public or company-flow projects get the plain link label; others get the private-link
        // label.
        bCopyLink.setText(
            if (isPublic || isCompanyFlow) R.string.copy_project_link
            else R.string.get_private_link
        )
        bPrivacy.setText(
            when {
                isPublic -> R.string.anyone
                isTeamShared -> R.string.team
                else -> R.string.onlyme
            }
        )
        // The icon is set only when the switch is hidden, because the switch case tints the icon
        // transparent.
        if (sPublic.visibility != View.VISIBLE)
            bPrivacy.setIconResource(
                when {
                    isPublic -> R.drawable.ic_public_24dp
                    isTeamShared -> R.drawable.ic_share_24dp
                    else -> R.drawable.ic_lock_24dp
                }
            )
    }

    // Saves changed project settings before leaving; returns false when there is nothing to save
    override fun handleScreenBack(): Boolean {
        if (!super.handleScreenBack()) {
            // Fragments on the back stack are left to the default back handling.
            if (supportFragmentManager.backStackEntryCount > 0) return false

            val title = etProjectName.getTrimmedText()
            val description = etProjectDescription.getTrimmedText()
            val public = isPublic
            val teamShared = isTeamShared

            if (project.title == title && project.description == description && project.isPublic == public && project.isTeamShared == teamShared) return false

            // A name over 255 characters sends nothing, yet the method still returns true.
            if (etProjectName.length() <= tilName.counterMaxLength) {
                showProgress(R.string.updating)

                val joProject = JSONObject()
                    .put("name", title)
                    .put("description", description)
                    .put("is_public", public)
                    .put("is_team_shared", teamShared)

                // The path takes the company id as the first argument and the project's encodedId
                // as the second.
                FirestarterK(
                    this@ProjectSettingsActivity,
                    "brand/companies/%1\$s/designs/%2\$s".format(getCompanyIdForApi(), project.encodedId),
                    jsonToRequestBody(joProject),
                    ServerUrls.INSTANCE.apiBaseUrl(),
                    method = MethodType.PATCH,
                    callback = { it: NetworkResult<Any> ->
                        if (it.status == 200) {
                            // Only a 200 response copies the new values into project, so the
                            // comparisons below still see the old privacy.
                            project.title = title
                            project.setDescription(description)
                            project.isPublic = public
                            project.isTeamShared = teamShared
                        } else {
                            // A failure that changed neither privacy flag shows the generic
                            // request error; if either flag changed, e.g. private to public, the
                            // privacy message is shown instead.
                            if (project.isPublic == public) {
                                if (project.isTeamShared == teamShared)
                                    showRequestError()
                                else
                                    toastIfOffline(R.string.could_not_change_privacy)
                            } else {
                                toastIfOffline(R.string.could_not_change_privacy)
                            }
                        }

                        updateProjectCaches(project)

                        dismissProgress()

                        finish()
                    }
                )
            }
        }

        return true
    }

    companion object {
        const val defaultRequestCode = 0

        /**
         * Finds the button by id in the dialog view, registers it with the test key and attaches a
         * dispatching listener built from the dialog, the activity and code 3.
         */
        @JvmStatic
        fun bindDialogButton(id: Int, view: View, dialog: AlertDialog, activity: ProjectSettingsActivity, test: TestKey) {
            val button = view.findViewById<View>(id)
            test.set(button)
            button.setOnClickListener(DispatchingClickListener(dialog, activity, 3))
        }
    }
}
