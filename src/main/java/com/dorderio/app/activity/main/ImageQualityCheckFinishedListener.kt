/*
 * Handles the editor's image quality result during the IMAGES print step. It collects each image's
 * verdict and reports overall pass or fail. On a pass it checks the next print page or finishes
 * the check. Pages are matched by finding the current project page id in the print order's page
 * list. A result arriving in any other step resets the IMAGES step state and logs an error.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.main.DesignEditorActivity.PrintStep.IMAGES
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.forEachJsonObject
import com.dorderio.core.base.runAfterDelay
import com.dorderio.invitations.R
import app.core.AppLogger
import org.json.JSONArray
import org.json.JSONObject
import app.display.ResourceHelper

internal class ImageQualityCheckFinishedListener(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
    if (activity.printStep == IMAGES) {
      activity.pendingPrintSteps.add(IMAGES)

      AppLogger.logInfo("editor.printing.imagesQualityChecked: $p2")

      val acceptableSvgIds = mutableMapOf<String, Boolean>()

      // p2 must be a non-null array of objects with id and isAcceptable; a repeated id keeps its
      // last verdict, so x=false then x=true counts as passing.
      forEachJsonObject(p2!!, ImageQualityResultParser(acceptableSvgIds))

      val passed = acceptableSvgIds.values.all { it }    // vacuously true with no SVG images
      activity.setActionStatus(success = passed)

      if (passed) {
        activity.project?.let { project ->
          activity.printOrder?.project?.pages?.also { printPages ->
            val projectPageId = project.pages[activity.currentPage - 1].id

            // Example: print pages [a, b, c] with current page b give i = 1, so c is checked next;
            // page c gives i = 2, the last index, which ends the check; an unknown id gives -1 and
            // takes the else branch.
            when (val i = printPages.indexOf(projectPageId)) {
              in printPages.indices -> {
                if (i < printPages.lastIndex) {
                  if (activity.canNavigate)
                    activity.showImageQualityCheck(printPages[i + 1])
                } else {
                  activity.isExportPending = false
                  Event("cmdCheckImageQualityFinished", flag = passed).post(0L)

                  if (activity.canNavigate && !activity.isLargeLayout())
                    // The bleed step starts after 3000 ms, only on navigable non-large layouts.
                    runAfterDelay(3000L, BleedStepStarter(activity))
                }
              }
              else -> {
                AppLogger.logError(Exception("Print page inconsistency: Requested image check for $projectPageId, but ordering ${printPages.joinToString()}"))

                activity.closePrintAction()

                activity.showSnackbar(
                  ResourceHelper.getString(R.string.terrible_failure) + '\n' +
                      ResourceHelper.getString(R.string.tap_to_try_again),
                  color = ResourceHelper.getColorResource(activity, R.color.error),
                  actionText = ResourceHelper.getString(R.string.retry),
                  action = PrintRetryAction(activity)
                )
              }
            }
          }
        }
      } else {
        // On a failure the event is posted at once with flag false, and no page navigation
        // happens.
        Event("cmdCheckImageQualityFinished", flag = passed).post(0L)
      }
    } else {
      activity.setPrintStepState(IMAGES, true)
      AppLogger.logError(Exception("Received editor.printing.imagesQualityChecked outside image quality check"))
    }
  }
}
