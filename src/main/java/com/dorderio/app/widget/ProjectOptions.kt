/*
 * Shows a project's actions as a list dialog and lets the user rename the project from a name
 * field. onCreate reads the project, restricted template, restrictions and current page from the
 * fragment arguments, and later steps depend on those fields. itemsCopy filters the actions
 * against them. A tapped action is posted as a "cmdExecuteAction" event and the dialog closes. If
 * a rename PATCH is still running, the tap is stored in pendingAction instead and carried out from
 * the request's callback.
 */
package com.dorderio.app.widget

import app.callbacks2.Analytics
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import com.dorderio.app.activity.main.ProjectSettingsActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectCachesWithDefaults
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getCompanyIdForApi
import com.dorderio.app.utilities.isFunctionAllowed
import com.dorderio.app.utilities.isSompUnlocked
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.analyticsName
import com.dorderio.core.util.changeVisibility
import com.dorderio.core.util.clearFocusOnEnter
import com.dorderio.core.util.getObject
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toJson
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.dialogs.Hosts as ServerUrls
import com.dorderio.app.utilities.eventTargetId
import com.dorderio.app.utilities.createIntent
import com.dorderio.core.util.jsonObjectOf
import kotlinx.android.synthetic.main.dialog_project_options.*
import app.model.Design
import org.json.JSONObject
import app.display.dpToPxInt
import app.display.hideViewKeyboard
import app.editor.FocusChangeListener
import java.net.HttpURLConnection

class ProjectOptions : OptionsDialogFragment<Action>() {

    override val screenName = "Project Options"
    lateinit var project: Project
    /**
     * Null when no restricted template was passed. When present, itemsCopy compares its page count
     * with currentPage.
     */
    var restrictedTemplate: Design? = null
    /**
     * Passed as a string in the posted events and checked with isFunctionAllowed when filtering
     * actions.
     */
    var restrictions: JSONObject? = null
    /**
     * An action tapped while a rename request is in flight. The PATCH callback runs it and then
     * always clears it.
     */
    var pendingAction: Action? = null
    /**
     * Zero keeps the per-project action set. Any value above zero switches filtering to
     * showPerPage.
     */
    var currentPage = 0

    /**
     * Redraws the list so getItemViewType re-checks isSompUnlocked and may turn the locked
     * SCHEDULE row into a normal one.
     */
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdNotifyProUnlocked") {
            notifyDataChanged()
        }
    }

    // View type 1 shows a locked option
    override fun getLayoutRes(viewType: Int) = if (viewType == 1) R.layout.item_locked_option else super.getLayoutRes(viewType)

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        projects.textField.projectName.INSTANCE.set(etProjectName)

        recyclerView.let {
            val padding = dpToPxInt(8)
            it.setPadding(it.paddingLeft, padding, it.paddingRight, padding)
        }

        // Only non-raw-PDF projects get an editable name. Otherwise just the title view is shown.
        if (project.isNotRawPdf) {
            tilName.counterMaxLength = 255
            etProjectName.onTextChanged { text ->
                tilName?.isCounterEnabled = text.length >= (tilName?.counterMaxLength ?: 0)
            }
            etProjectName.setText(project.title)
            etProjectName.clearFocus()
            etProjectName.clearFocusOnEnter(null)
            etProjectName.onFocusChangeListener = FocusChangeListener(this, 3)
        } else  {
            tvTitle.visibility = View.VISIBLE
            etProjectName.visibility = View.GONE
        }
    }

    fun onNameFocusChanged(v: View, hasFocus: Boolean) {
        // Rename the project once the name field loses focus
        if (!hasFocus) {
            val name = etProjectName?.trimmedText

            // A request is sent only if the name fits the counter limit, has changed and no
            // request is already running, so a second focus loss doesn't send a duplicate PATCH.
            // When tilName is null the limit is 0, so only an empty name passes the length check.
            if (
                name != null &&
                name.length <= (tilName?.counterMaxLength ?: 0) &&
                name != project.title &&
                progress?.isVisible != true
            ) {
                hideViewKeyboard(v)
                progress?.changeVisibility(View.VISIBLE)

                val joProject = jsonObjectOf("name", name)

                // PATCHes only the name field of the design, addressed by company id and encoded
                // project id.
                FirestarterK<Any>(
                    activity,
                    "brand/companies/%1\$s/designs/%2\$s".format(getCompanyIdForApi(), project.encodedId),
                    toJsonRequestBody(joProject),
                    ServerUrls.apiBaseUrl(),
                    method = MethodType.PATCH
                ) {
                    // Only HTTP 200 updates the local title and caches. Any other status leaves
                    // project.title unchanged.
                    if (it.status == HttpURLConnection.HTTP_OK) {
                        project.title = name
                        activity.updateProjectCachesWithDefaults(project)
                        showFragmentToast(R.string.finished)
                    } else {
                        showGenericError()
                    }

                    progress?.changeVisibility(View.GONE)

                    // Resets the field to project.title, so a failed rename puts the old title
                    // back.
                    etProjectName?.setText(project.title)

                    val action = pendingAction

                    if (action != null) {
                        when (action) {
                            // SETTINGS opens the settings activity directly. It serializes the
                            // project after the title update, so the new name is passed along.
                            Action.SETTINGS -> {
                                val projectJson = toJson(project)
                                startActivity(activity?.let { activity ->
                                    createIntent(activity, ProjectSettingsActivity::class.java, "argProject" to projectJson)
                                })
                            }
                            else -> {
                                Event(
                                    command = "cmdExecuteAction",
                                    text = restrictions?.toString(),
                                    number = eventTargetId(this).toInt(),
                                    data = action
                                ).post(0L)
                            }
                        }

                        // Dismisses only when a deferred action ran. A plain rename keeps the
                        // dialog open.
                        dismiss()
                    }

                    pendingAction = null
                }
            }
        }
    }

    override val layoutRes get() = R.layout.dialog_project_options

    override val title get() = project.title

    override val itemsCopy: List<Action>
        get() {
            val list = Action.values()

            return ArrayList<Action>().apply {
                for (i in list.indices) {
                    // With currentPage 0, every action is judged by showPerProject. With any later
                    // page, it is judged by showPerPage.
                    val shown = if (currentPage > 0) list[i].showPerPage() else list[i].showPerProject()

                    // Changing the template of a template based project depends on the page restrictions
                    val include = shown &&
                            list[i].condition().invoke(project, restrictions, currentPage > 0) && !(
                            list[i] == Action.CHANGE_TEMPLATE && project.isTemplateProject
                                    && (restrictedTemplate == null || !isFunctionAllowed(restrictions, "function_change_page_order"))
                                    && (!isFunctionAllowed(restrictions, "function_add_page") || (restrictedTemplate?.let { currentPage <= it.pages.size } ?: true))
                            )

                    // CHANGE_TEMPLATE is dropped for a template project when all three inner
                    // clauses hold. Example: restrictedTemplate has 3 pages, change_page_order is
                    // not allowed, add_page is allowed and currentPage is 2. Then 2 <= 3 is true,
                    // so the action is hidden. With currentPage 4 the last clause is false, so it
                    // stays.
                    if (include)
                        add(list[i])
                }
            }
        }

    override fun setViewMargin(view: View, position: Int) {
        val action = items[position]

        // Logs the click before the progress check, so deferred taps are counted too.
        Analytics.logEvent(
            "Project option clicked",
            mapOf(
                "option" to analyticsName(action)
            )
        )

        etProjectName?.clearFocus()

        // While the rename request is running, the action is deferred so the PATCH callback can
        // run it after the result.
        if (progress?.isVisible != true) {
            Event(
                command = "cmdExecuteAction",
                text = restrictions?.toString(),
                number = eventTargetId(this).toInt(),
                data = action
            ).post(0L)
            dismiss()
        } else {
            pendingAction = items[position]
        }
    }

    override fun getItemViewType(position: Int): Int {
        val isSompUnlocked = isSompUnlocked()

        // View type 1 picks the locked-option layout. Only SCHEDULE can be locked.
        return if (!isSompUnlocked && items[position] == Action.SCHEDULE) {
            1
        } else {
            0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to a default Project when the argument is missing, so the lateinit field is
        // always set before initContent.
        project = arguments?.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {}) ?: Project()
        restrictedTemplate = arguments?.getJsonExtraFromBundle("argRestrictedTemplate", object : TypeToken<Design>() {})
        // When no restrictions argument is given, template projects get null and all other
        // projects get an empty JSONObject.
        restrictions = arguments?.getString("argRestrictions")?.let { JSONObject(it) }
            ?: if (project.isTemplateProject) null else JSONObject()
        // Keeps 0 when there are no arguments at all.
        currentPage = arguments?.getInt("argEditorCurrentPage") ?: currentPage
    }
}
