/*
 * Handles a tap on an export target in the share bottom sheet. If no app is given, it opens the
 * target's store page. Otherwise it may warn that the page proportions do not match the target's
 * page size, reuse a finished download for the same project and page, or start the download
 * service to render the page as JPG for sharing. Ref holders carry the size override and the
 * cancel-on-dismiss flag between this listener and the code that created it.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.createDoNotShowAgainDialog
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.openAppInStore
import com.dorderio.app.utilities.shareTo
import com.dorderio.app.utilities.test.resize
import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.startServiceCompat
import com.dorderio.invitations.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import app.model.FileUploadEvent
import app.display.ResourceHelper
import app.display.getBoolean

class ExportSheetClickListener(
    private val cancelDelayedSharingOnDismiss: Ref.BooleanRef,
    private val app: App?,
    private val activity: DesignEditorActivity,
    private val sendToApp: App,
    private val overrideSize: Ref.BooleanRef,
    private val size: DownloadProjectService.PageSize?,
    private val position: Int,
    private val bottomSheetDialog: BottomSheetDialog,
    private val bSendTo: TextView
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The flag is cleared before any branch runs, so every path through this tap leaves it
        // false.
        with(activity) { cancelDelayedSharingOnDismiss.element = false }

        if (app == null) {
            openAppInStore(activity, sendToApp.packageName)
        } else {
            // position is 1-based; for example, position 1 checks pages[0]. A null size or a
            // matching page skips the warning, and so does an override already accepted.
            if (!overrideSize.element && size?.matches(activity.project!!.pages[position - 1]) == false) {
                activity.createAlertCompatWithMessage(
                    ResourceHelper.getStringWithArgs(
                        R.string.the_design_proportions_do_not_match_s1_proportions_s2_etc,
                        sendToApp.title,
                        ResourceHelper.formatFloat(size.width) + "×" + ResourceHelper.formatFloat(size.height) + size.unit
                    ),
                    ResourceHelper.getString(R.string.attention)
                ) {
                    // After the user confirms, overrideSize is set before bSendTo is clicked
                    // again, so a check that reads it no longer stops the export.
                    overrideSize.element = true
                    bSendTo.performClick()
                    bottomSheetDialog.dismiss()
                }.showAlertWithButtonDescriptions(positiveContentDescription = resize.button.resizeDesign.key)
                // Returning here skips the dismissal at the end, so the sheet stays open behind
                // the alert.
                return
            }

            with(DownloadProjectService) {
                // A pending download is reused only when both the project id and the page id match
                // this page.
                if (delayedProjectId == activity.projectId && delayedPageId == activity.project!!.pages[position - 1].id) {
                    retryUrl?.let { newsUri ->
                        retryUrl = null

                        // The event is posted with progress 100, and its message shows the
                        // processing text and the project title.
                        Event(
                            "cmdFileDownloaded",
                            FileUploadEvent(
                                "cmdFileDownloaded", newsUri, 0, 100, false, false,
                                "${ResourceHelper.getString(R.string.processing)}\n${activity.project!!.title}"
                            )
                        ).post(0L)
                        activity.shareTo(app, newsUri)

                        bottomSheetDialog.dismissSafely()
                        return
                    }
                }

                // The help dialog is shown unless the user turned it off. Its callback is empty,
                // so the export starts right after it.
                if (!getBoolean(getPrefs(), "prefsKeyDoNotShowExportHelp")) {
                    activity.createDoNotShowAgainDialog(
                        "prefsKeyDoNotShowExportHelp",
                        R.string.please_wait_for_your_design_being_prepared_for_sharing,
                        R.string.pull_screen_down_from_the_top_to_see_the_progress
                    ) {}
                }

                // Renders the page at index position - 1 as JPG, with share extras that target
                // sendToApp's package.
                activity.startServiceCompat(
                    putShareExtras(activity.createDownloadIntent(
                        activity.project!!,
                        Format.JPG,
                        "90",
                        false,
                        position - 1
                    ), sendToApp.packageName, false)
                )
            }
        }

        // Both the store path and the service path end here. The alert path and the reuse path
        // returned earlier.
        bottomSheetDialog.dismissSafely()
    }
}
