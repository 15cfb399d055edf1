/*
 * Handles the result of duplicating a project so that unsupported selected pages can be removed
 * before printing. For a parsed duplicate, it caches the response, copies the title and
 * batch-deletes the unsupported pages on the server. Only when every delete succeeds does it drop
 * those pages locally, cache the project and reopen OrderPrintActivity with all remaining pages
 * selected. Any batch failure deletes the duplicate design from the server, and each failure
 * either toasts that the device is offline or offers a contact dialog with feedback data,
 * finishing the activity.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.insertProjectIntoCaches
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.batchApiRequest
import com.dorderio.app.utilities.getCompanyIdForApi
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.app.utilities.makeProjectFromJson
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import app.network.NetworkResult
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import app.dialogs.ServerUrls

/** Handles the result of duplicating the project when auto fixing it for print. */
internal class OrderPrintDuplicateResultHandler(
    private val activity: OrderPrintActivity,
    private val unsupportedSelectedPages: List<Int>
) : (NetworkResult<org.json.JSONObject>) -> Unit {

    override fun invoke(duplicateResult: NetworkResult<org.json.JSONObject>) {
        // A null result leaves p null and falls to the error branch at the end.
        val p = duplicateResult.result?.let { makeProjectFromJson(it) }

        if (p != null) {
            // Caches the raw duplicate response under the company design API URL of the new
            // project.
            putCachedResult(
                ServerUrls.INSTANCE.apiBaseUrl() + "brand/companies/${getCompanyIdForApi()}/designs/${p.encodedId}",
                duplicateResult.result
            )

            p.setTitle(activity.project.title)
            p.setCreatedWithoutOpening(true)

            // The indices point into the duplicate's pages, and each becomes one DELETE request
            // with no body.
            val deletePagesArgs = unsupportedSelectedPages.map { i ->
                Triple(
                    "business/projects/${p.encodedId}/pages/${p.pages[i].id}", com.dorderio.app.network.MethodType.DELETE,
                    null
                )
            }

            activity.batchApiRequest(deletePagesArgs) { r, wholeResult ->
                when {
                    // Any status other than 207 (multi-status) means there are no per-request
                    // results: a successful non-207 is treated as a connection problem, and a
                    // failed one offers a contact dialog.
                    wholeResult.status != 207 -> {
                        if (wholeResult.success) {
                            activity.iToastRes(R.string.please_check_your_connection)
                            activity.finish()
                        } else
                            activity.showSuggestContactDialog(onDismiss = { activity.finish() }) {
                                activity.showFeedbackFormAppendingData { joData ->
                                    joData.put("reason", "print_pages_auto_fix_delete_${wholeResult.status}")
                                        .put("http_result", wholeResult.result)
                                }
                            }

                        // Removes the duplicate design from the server, and the callback ignores
                        // the result.
                        FirestarterK<Any>(
                            activity,
                            "brand/companies/${getCompanyIdForApi()}/designs/${p.encodedId}",
                            null,
                            ServerUrls.INSTANCE.apiBaseUrl(),
                            false,
                            false,
                            MethodType.DELETE
                        ) { }
                    }
                    // An empty batch, meaning no pages to delete, counts as success, as does every
                    // response body reporting status "success".
                    r.isEmpty() || r.all { (it.result as? JSONObject)?.optString("status") == "success" } -> {
                        // Successfully deleted all removed pages and can now proceed with a successful duplicate call
                        // Remove from the highest index down so the remaining indices stay valid
                        for (i in unsupportedSelectedPages.asSequence().sortedDescending()) p.pages.removeAt(i)

                        // Caches the trimmed project locally before the print screen reopens with
                        // it.
                        activity.insertProjectIntoCaches(p, p.campaignId, false, true)

                        // Reopens the print screen on the fixed copy with every remaining page
                        // selected: for example, 5 pages with 2 removed gives argPrintPages [0, 1,
                        // 2].
                        activity.startActivity<OrderPrintActivity>(
                            "argProject" to p.toJsonString(),
                            "argPrintPages" to p.pages.indices.toList().toIntArray()
                        )

                        activity.finish()
                    }
                    else -> {
                        if (activity.isOfflineWithToast())
                            activity.finish()
                        else
                            activity.showSuggestContactDialog(onDismiss = { activity.finish() }) {
                                // The reason names the status of the first request whose body did
                                // not report success, and one always exists here because r is
                                // non-empty and not all of its requests succeeded.
                                activity.showFeedbackFormAppendingData { joData ->
                                    joData.put(
                                        "reason",
                                        "print_pages_auto_fix_delete_" +
                                            r.first { (it.result as? JSONObject)?.optString("status") != "success" }.status
                                    ).put("http_result", wholeResult.result)
                                }
                            }

                        // The same cleanup as the non-207 branch: the duplicate design is deleted
                        // and the result is ignored.
                        FirestarterK<Any>(
                            activity,
                            "brand/companies/${getCompanyIdForApi()}/designs/${p.encodedId}",
                            null,
                            ServerUrls.INSTANCE.apiBaseUrl(),
                            false,
                            false,
                            MethodType.DELETE
                        ) { }
                    }
                }

                // Runs after every batch outcome, once the dialogs or navigation have been
                // started.
                activity.setProgressVisibility(View.GONE)
            }
        } else {
            // The duplicate call failed or gave no project, so the reason carries the duplicate
            // call's own status and no delete batch is sent.
            activity.setProgressVisibility(View.GONE)

            if (activity.isOfflineWithToast())
                activity.finish()
            else
                activity.showSuggestContactDialog(onDismiss = { activity.finish() }) {
                    activity.showFeedbackFormAppendingData { joData ->
                        joData.put("reason", "print_pages_auto_fix_duplicate_${duplicateResult.status}")
                            .put("http_result", duplicateResult.result)
                    }
                }
        }
    }
}
