/*
 * Handles the server response to creating a project from a template. A 201 with a body deducts any
 * credit spent, builds and caches the project, and runs the action only while the fragment is
 * attached and active. Other failures, and a 402 with no template id, lead to offline handling, a
 * retry dialog or a contact dialog. A retry pings the external host, then the internal one, before
 * calling createProjectFromTemplate again. A 402 with a template id re-checks roles or credit, and
 * may mark the template pending and refresh once before it reports failure.
 */
package com.dorderio.app.fragments

import android.view.View
import app.core.isActive
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.insertProjectIntoCaches
import com.dorderio.app.model.cacheResult
import com.dorderio.app.network.formatAsPreHtml
import com.dorderio.app.utilities.fetchCredit
import com.dorderio.app.utilities.getCompanyIdForApi
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.app.utilities.isVideoOrPaid
import com.dorderio.app.utilities.makeProjectFromJson
import com.dorderio.app.utilities.pingExternal
import com.dorderio.app.utilities.pingInternal
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.showUpgradePrompt
import com.dorderio.app.utilities.updateUserRoles
import com.dorderio.core.util.alertCompatCustom
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import app.core.isAttached
import app.core.logError
import app.core.logThrowable
import app.core.toolbarActivity
import app.dialogs.Hosts as ServerUrls
import app.display.PrefsHelper
import app.display.ResourceHelper
import app.network.NetworkResult
import org.json.JSONObject
import kotlin.math.max

class CreateProjectFromTemplateCallback(
    private val premium: Boolean,
    private val usingCredit: Int,
    private val templateId: Long?,
    private val templates: Templates,
    private val position: Int,
    private val folderId: Long,
    private val action: (project: Project?, projectId: String, folderId: Long) -> Unit,
    private val wasSubscribed: Boolean,
    private val joParams: JSONObject,
    private val formatId: Long  // Used only upon retry
) : (NetworkResult<JSONObject>) -> Unit {
    override fun invoke(response: NetworkResult<JSONObject>) {
        if (response.status == 201 && response.result != null) {
            // Credit is deducted locally only when the template is premium, credits were spent and
            // templateId is non-null.
            if (premium && usingCredit > 0) {
                templateId?.let {
                    Cache.usedFreeSizeIds.add(it)

                    templates.scrollTo(position)

                    val prefs = PrefsHelper.defaultPreferences()
                    // Clamped at zero, so a stored credit of 1 with usingCredit 2 saves 0 rather
                    // than -1.
                    val credit = max(0, PrefsHelper.getInt(prefs, "prefsKeyCredit") - usingCredit)
                    PrefsHelper.putInt2(prefs, "prefsKeyCredit", credit)
                    Event("cmdNotifyCreditChanged").post(0L)
                }
            }

            // org.json getString throws if encoded_id is missing, so this line needs the key even
            // when makeProjectFromJson below returns null.
            val projectId = response.result.getString("encoded_id")

            val project = makeProjectFromJson(response.result)?.apply {
                setCreatedWithoutOpening(true)
            }

            if (project != null) {
                (
                    ServerUrls.apiUrl + "brand/companies/%1\$s/designs/%2\$s".format(getCompanyIdForApi(), projectId)).cacheResult(
                    response.result
                )
                templates.activity.insertProjectIntoCaches(project, folderId, wasCreated = true)
            }

            // If the fragment is detached or its activity is inactive, the project stays cached
            // but the action is skipped; projectId is passed even when project is null.
            if (templates.isAttached && templates.toolbarActivity?.isActive == true) action(project, projectId, folderId)

            templates.setLoadingState(View.GONE)
        } else if (templateId == null || response.status != 402) {
            if (isOfflineWithToast(templates.activity)) {
                templates.setLoadingState(View.GONE)
                return
            }

            val retry = response.retryable

            val tag = "create_project_${response.status}"

            // Warning priority when the request can be retried, error otherwise
            logThrowable(if (retry) 5 else 6, Exception("Could not create project with template $joParams: ${response.status} - ${response.result.toString().formatAsPreHtml()}"))

            // After one retry has pinged, a further retryable failure gets the contact dialog
            // instead of another retry offer.
            if (retry && templates.retriedConnection) {
                templates.setLoadingState(View.GONE)

                templates.activity?.showSuggestContactDialog(tag, ResourceHelper.getString(R.string.please_check_your_connection))
            } else if (retry) {
                templates.alertCompatCustom(R.string.please_check_your_internet_connection_and_try_again) {
                    positiveButton(R.string.retry) {
                        templates.setLoadingState(View.VISIBLE)

                        // The external ping runs first, and the internal ping runs only if it
                        // succeeds; an external failure ends with a connection toast.
                        pingExternal(templates.activity ?: return@positiveButton) { success ->
                            if (success) {
                                pingInternal(templates.activity ?: return@pingExternal) { success ->
                                    templates.retriedConnection = true

                                    if (!success) {
                                        templates.setLoadingState(View.GONE)

                                        templates.activity?.showSuggestContactDialog(tag, ResourceHelper.getString(R.string.please_check_your_connection))
                                    } else if (templates.isAttached) {
                                        // Reissues the request with the same arguments plus
                                        // formatId, but only while the fragment is still attached.
                                        templates.createProjectFromTemplate(
                                            position,
                                            templateId,
                                            formatId,
                                            premium,
                                            usingCredit,
                                            joParams,
                                            action
                                        )
                                    } else {
                                        templates.setLoadingState(View.GONE)
                                    }
                                }
                            } else {
                                templates.setLoadingState(View.GONE)

                                templates.showFragmentToast(R.string.please_check_your_connection)
                            }
                        }
                    }

                    negativeButton(android.R.string.cancel) { }

                    // Runs while the dialog is built, so loading is hidden while the dialog shows,
                    // and Retry makes it visible again.
                    templates.setLoadingState(View.GONE)
                }.showAlertWithButtonDescriptions()
            } else {
                templates.setLoadingState(View.GONE)

                templates.activity?.showContactErrorDialog(tag, messageRes = R.string.failed_to_create_project_from_template_please_contact_s)
            }
        } else {
            // Reached only for a 402 with a non-null templateId. A user who was subscribed and
            // picked a premium template has their roles refreshed first.
            if (wasSubscribed && premium) {
                updateUserRoles(templates.activity) {
                    templates.setLoadingState(View.GONE)

                    if (it) {
                        // With roles refreshed, isVideoOrPaid decides between reporting a 402 that
                        // should not happen and prompting an upgrade.
                        if (isVideoOrPaid) {
                            logError(Exception("Create project ${response.status} ${response.result.toString().formatAsPreHtml()} while subscribed for template ${templates.items.getOrNull(position)?.toJsonString()}"))

                            templates.activity?.showContactErrorDialog("create_project_${response.status}_despite_subscription", messageRes = R.string.failed_to_create_project_from_template_please_contact_s)
                        } else {
                            templates.showFragmentToast(R.string.you_have_no_active_subscriptions)
                            templates.activity.showUpgradePrompt(reason = "Pick premium template")
                        }
                    } else {
                        templates.showRequestError()
                    }
                }
            } else if (premium) {
                // Get the latest template credit, then either report the shortage, refresh and retry once,
                // or report the failure if this template was already retried
                templates.activity?.fetchCredit { credit ->
                    templates.setLoadingState(View.GONE)

                    // A null credit means the credit fetch gave no value, so a generic request
                    // error is shown.
                    if (credit == null)
                        templates.showRequestError()
                    else if (credit < usingCredit) {
                        logError(Exception("Create project ${response.status} ${response.result.toString().formatAsPreHtml()}, not enough credits"))

                        templates.showFragmentToast(ResourceHelper.getString(R.string.terrible_failure) + "\n" + ResourceHelper.getString(R.string.please_try_again_soon))
                    } else if (templateId != templates.pendingTemplateId && templateId != templates.retriedTemplateId) {
                        templates.pendingTemplateId = templateId

                        templates.onRefresh()
                    } else {
                        logError(Exception("Create project ${response.status} ${response.result.toString().formatAsPreHtml()} with $credit credits for template ${templates.items.getOrNull(position)?.toJsonString()}"))

                        templates.activity?.showContactErrorDialog("create_project_${response.status}_despite_enough_credits", messageRes = R.string.failed_to_create_project_from_template_please_contact_s)
                    }
                }
            } else if (templateId == templates.pendingTemplateId || templateId == templates.retriedTemplateId) {
                templates.setLoadingState(View.GONE)

                logError(Exception("Create project ${response.status} ${response.result.toString().formatAsPreHtml()} for free template ${templates.items.getOrNull(position)?.toJsonString()}"))

                templates.activity?.showContactErrorDialog("create_project_${response.status}_for_free_template", messageRes = R.string.failed_to_create_project_from_template_please_contact_s)
            } else {
                templates.setLoadingState(View.GONE)

                logError(Exception("Create project ${response.status} ${response.result.toString().formatAsPreHtml()}"))

                // First 402 for a free template: mark it pending so the refreshed data can be
                // matched to it, then reload the list.
                templates.pendingTemplateId = templateId

                templates.onRefresh()
            }
        }
    }
}
