/*
 * Carries out the step that follows a save in the design editor, chosen by an ActionOnSave value:
 * export flows, print ordering, PDF proof downloads, scheduling, page ordering, resizing, viewing
 * and replaying a deferred event. Most branches serialize the current project to JSON and pass it
 * as an argument to another activity, service or screen. For PRINT, the project's printability may
 * first be fetched from the server, and CleanProjectResponseHandler stores the answer and passes
 * the action back to the activity. Any exception from a branch is logged, not propagated.
 */
package com.dorderio.app.activity.main

import app.core.setArguments
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.main.DesignEditorActivity.ActionOnSave
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.isWattApp
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import com.dorderio.app.utilities.pageIndices
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import app.dialogs.ServerUrls
import org.json.JSONObject
import app.core.logThrowable

internal class CleanProjectSaveAction(private val action: ActionOnSave, private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        try {
            when (action) {
                // These four actions map by name to ExportFlow constants; if no constant has that
                // name, valueOf throws and the catch below logs it.
                ActionOnSave.SHARE, ActionOnSave.DOWNLOAD, ActionOnSave.CONVERT, ActionOnSave.PRINT -> {
                    // Sharing under isWattApp opens the export dialog for App.WATTPAD, not
                    // ExportActivity.
                    if (action == ActionOnSave.SHARE && isWattApp())
                        activity.showExportDialog(App.WATTPAD)
                    else {
                        val flow = ExportFlow.valueOf(action.name)

                        flow.logExport("editor")

                        // Printability cases: true opens OrderPrintActivity with every page, null
                        // fetches the flag and returns, and false or no project falls through to
                        // ExportActivity with the PRINT flow.
                        if (flow == ExportFlow.PRINT) {
                            val p = activity.project

                            // Printability known as false or no project: continue with the regular export flow
                            if (p != null && p.isPrintable != false) {
                                if (p.isPrintable == true) {
                                    // Sends the index of every page in the project as the pages to
                                    // print.
                                    activity.startActivity<OrderPrintActivity>(
                                            "argProject" to p.toJsonString(),
                                            "argPrintPages" to p.pages.pageIndices().toList().toIntArray()
                                    )

                                    return
                                } else {
                                    activity.showProgress(R.string.loading)

                                    // The request path is built from the project's encoded id, and
                                    // the progress shown above stays up until the handler
                                    // dismisses it.
                                    FirestarterK<JSONObject>(activity, String.format("brand/designs/%s", p.encodedId), baseUrl = ServerUrls.INSTANCE.apiBaseUrl(), callback = CleanProjectResponseHandler(activity, action))
                                    return
                                }
                            }
                        }

                        // Reached by the non-print flows and by PRINT when printability is false;
                        // if there is no project, the !! throws and the catch logs it.
                        val project = activity.project!!

                        activity.startActivity<ExportActivity>(
                            "argExportFlow" to flow.ordinal,
                            "argProject" to project.toJsonString(),
                            "argEditorCurrentPage" to activity.currentPage,
                            "argPreviewUrl" to activity.pendingSelectionTitle,
                            "argRestrictions" to activity.elementDict.toString(),
                            "index" to (if (flow == ExportFlow.SHARE) activity.currentPage - 1 else -1),
                            "text" to "editor"
                        )
                    }
                }
                ActionOnSave.ORDER_PRINT -> {
                    // Nothing happens without pending print pages; OpenOrderPrintAction runs after
                    // 2000 ms and checks them again.
                    if (activity.printPages != null) {
                        runAfterDelay(2000, OpenOrderPrintAction(activity))
                    }
                }
                ActionOnSave.CHECK_PDF_PROOF -> {
                    val project = activity.project!!
                    // Each page id in the print order is mapped to its index in the project; an id
                    // not found gives -1 from indexOfFirst.
                    val intent = DownloadProjectService.createDownloadIntent(
                            activity,
                            project,
                            Format.PDF,
                            Format.PDF.highQuality,
                            false,
                            activity.printOrder!!.project!!.pages!!.map { pid ->
                                project.pages.indexOfFirst { it.id == pid }
                            }.toIntArray()
                    ).apply {
                        // Without bleed, the margin extras are added with no margin values;
                        // otherwise the current and original margins are passed.
                        if (activity.bleedAbsent)
                            DownloadProjectService.putMarginExtras(this)
                        else
                            DownloadProjectService.putMarginExtras(this, activity.margins, activity.originalMargins)

                        // The URL and order id are added only when pendingStatusText is non-null.
                        activity.pendingStatusText?.let {
                            putExtra("argUrlString", it)
                            putExtra("item", activity.printOrder!!.id!!)
                        }

                        putExtra("print_order", activity.printOrder!!.toJsonString())
                    }

                    activity.startServiceCompat(intent)
                }
                ActionOnSave.SCHEDULE -> {
                    val project = activity.project!!

                    // A one-page project is scheduled directly as page 0; with more pages, a page
                    // picker opens with the schedule flag set.
                    if (project.pages.size == 1)
                        activity.startActivity<SchedulePostActivity>(
                                "argProject" to project.toJsonString(),
                                "index" to 0
                        )
                    else
                        activity.pushScreen(DialogScreen.PROJECT_PAGES_PICKER.create().apply {
                            setArguments(
                                    "argProject" to project.toJsonString(),
                                    "item" to this@CleanProjectSaveAction.activity.projectId + this@CleanProjectSaveAction.activity.hashCode(),
                                    "argScheduleFlow" to true
                            )
                        })
                }
                ActionOnSave.PAGES -> {
                    // Hands the shared PullOutPageOrderAction instance to doWhenRunning.
                    activity.doWhenRunning(activity, PullOutPageOrderAction.instance)
                }
                ActionOnSave.RESIZE -> {
                    val project = activity.project!!
                    // 9100: the editor takes the resized page back from the server (onActivityResult)
                    activity.startActivityForResult<ResizeActivity>(9100,
                        "argProject" to project.toJsonString(),
                        "argEditorCurrentPage" to activity.currentPage
                    )
                }
                ActionOnSave.VIEW -> {
                    val project = activity.project!!
                    activity.startActivity<ViewerActivity>(
                        "argProject" to project.toJsonString(),
                        "argRestrictions" to activity.elementDict.toString()
                    )
                }
                ActionOnSave.DEFER_EVENT -> {
                    // The event is cleared only after handling; if handleEditorEvent throws, it
                    // stays set and the catch logs the error.
                    activity.deferredEvent?.let {
                        activity.handleEditorEvent(it)
                        activity.deferredEvent = null
                    }
                }
                else -> {}
            }
        } catch (e: Throwable) {
            // Errors from every branch, including !! on a missing project or print order, end
            // here, and the action stops.
            logThrowable(6, e)
        }
    }
}
