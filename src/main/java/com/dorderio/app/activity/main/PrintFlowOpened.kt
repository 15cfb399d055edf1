/*
 * Handles the JSON response that opens the print flow. It first checks the requested page indices
 * against the print order. If they agree, it clears the pending print request, applies print
 * margins from the response and rearranges the editor into the print-check layout, then starts the
 * images step. If they don't agree, it logs the mismatch and calls orderPrint again. It then shows
 * an error snackbar whose Retry action runs the print-on-save action.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.widget.NestedScrollView
import com.dorderio.core.base.delayed
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import app.display.getColorResourceCompat
import app.display.getString
import app.core.AppLogger
import com.dorderio.invitations.R
import org.json.JSONArray
import org.json.JSONObject

class PrintFlowOpened(
    private val editor: DesignEditorActivity,
    private val printOrderPages: List<Long>?,
    private val printPages: IntArray
) : (JSONObject, JSONArray?, String?) -> Unit {

    override fun invoke(json: JSONObject, array: JSONArray?, responseType: String?) {
        AppLogger.logInfo("editor.printing.opened: $json")

        val project = editor.project

        // Each requested page must match the design at the same position of the print order
        if (project != null && printOrderPages != null && printPages.withIndex().none { (i, page) -> i !in printOrderPages.indices || printOrderPages[i] != project.pages!!.getOrNull(page)?.id } ) {
            // The pending print pages are cleared in both places, the activity field and the
            // launching intent's extra, so neither one still holds the request.
            editor.printPages = null
            editor.intent.removeExtra("argPrintPages")

            editor.applyPrintMargins(json)

            with(editor) {
                findViewById<NestedScrollView>(R.id.nsvExpandFakeScrollView).visibility = View.GONE
                findViewById<ImageView>(R.id.bCancel).setImageResource(R.drawable.ic_keyboard_arrow_start_24dp)
                findViewById<TextView>(R.id.tvCancel).setText(R.string.back)
                // A single page ends the flow with Done; several pages show a forward arrow
                // labelled Next.
                findViewById<ImageView>(R.id.bAccept).setImageResource(
                    if (this@PrintFlowOpened.printPages.size == 1)
                        R.drawable.ic_done_24dp
                    else
                        R.drawable.ic_keyboard_arrow_end_24dp
                )
                findViewById<TextView>(R.id.tvAccept).setText(
                    if (this@PrintFlowOpened.printPages.size == 1)
                        R.string.done
                    else
                        R.string.next
                )
                // Cancel is relabelled to Back above but hidden here, so the Back label is not
                // visible at this step.
                findViewById<ImageView>(R.id.bCancel).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tvCancel).visibility = View.INVISIBLE

                (findViewById<View>(R.id.coordinatorLayout)?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                    addRule(RelativeLayout.ABOVE, R.id.rlEditorAction)
                    addRule(RelativeLayout.BELOW, R.id.tvEditorActionTitle)
                }

                findViewById<RelativeLayout>(R.id.rlEditorActionDetailed).visibility =
                    if (isLargeLayout()) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.tvEditorActionTitle).setText(R.string.get_print_ready)
                // After 300 ms on the title view, the top bar is hidden only if elements can be
                // dragged at that moment.
                findViewById<TextView>(R.id.tvEditorActionTitle).delayed(300) {
                    if (canDragElements())
                        findViewById<RelativeLayout>(R.id.rlEditorTopBar).visibility = View.GONE
                }
                findViewById<LinearLayout>(R.id.llEditorRightBar).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlEditorLeftBar).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llEditorBottomBar).visibility = View.GONE
                toggleEditorBars(false)

                // The app bar takes the pull-out maximum height; requestLayout applies the changed
                // params.
                appBarLayout?.layoutParams?.height = getPullOutMaxHeight()
                appBarLayout?.requestLayout()

                // Enters the first print-check step as forward navigation.
                DesignEditorActivity.PrintStep.IMAGES.start(false)
            }
        } else {
            // The mismatch is logged only when both project and order exist, e.g. "Requested 0
            // (idA), 1 (idB), but ordering idA, idC"; a null project or order goes straight to the
            // retry path.
            if (project != null && printOrderPages != null)
                AppLogger.logError(Exception("Print page inconsistency: Requested ${printPages.joinToString { "$it (${editor.project?.pages?.getOrNull(it)?.id})" }}, but ordering ${printOrderPages.joinToString()}"))

            // The result picks the message and whether Retry is offered; false gives the
            // try-again-soon text and no action text.
            val canRetry = editor.orderPrint()

            val message = buildString {
                append(getString(R.string.terrible_failure))
                append('\n')
                append(getString(if (canRetry) R.string.tap_to_try_again else R.string.please_try_again_soon))
            }
            editor.showSnackbar(
                message,
                textColor = editor.getColorResourceCompat(R.color.error),
                actionText = if (canRetry) getString(R.string.retry) else null
            ) {
                // Runs as the snackbar action and re-triggers printing through the save action.
                editor.performActionOnSave(DesignEditorActivity.ActionOnSave.PRINT)
            }
        }
    }

}
