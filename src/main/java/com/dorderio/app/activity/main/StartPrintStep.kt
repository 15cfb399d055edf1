/*
 * Switches the editor to a given print-check step. With a print order present, it logs an
 * analytics event, deactivates the previous step and records the new one. It then sets skip
 * visibility and the step counter, and shows the step's screen fragment with the order and step
 * numbers as arguments. Without a print order, it closes the print action instead.
 */
package com.dorderio.app.activity.main

import android.content.pm.ActivityInfo
import android.view.View
import android.widget.ImageView
import app.callbacks2.Analytics
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.view.TextView
import com.dorderio.core.util.withArgs
import app.display.getStringWithArgs
import com.dorderio.invitations.R

class StartPrintStep(
    private val step: DesignEditorActivity.PrintStep,
    private val navigatingBackwards: Boolean
) : (DesignEditorActivity) -> Unit {

    override fun invoke(activity: DesignEditorActivity) {
        with(activity) {
            // Read once into a local so that the null check below smart-casts it for toJsonString.
            val printOrder = printOrder

            if (printOrder != null) {
                Analytics.logEvent(
                    "Print ${step.toLowerCaseName()} check",
                    mapOf("is_bleed_present" to bleedPresent.toString())
                )

                val previousStep = this.printStep

                if (previousStep != null)
                    setPrintStepState(previousStep, false)

                printStep = step
                // Navigation is allowed only when moving forward into the images step.
                canNavigate = !navigatingBackwards && step == DesignEditorActivity.PrintStep.IMAGES

                // Only the images and bleed steps can be skipped.
                findViewById<ImageView>(R.id.bEditorActionSkip).visibility =
                    if (step == DesignEditorActivity.PrintStep.IMAGES || step == DesignEditorActivity.PrintStep.BLEED)
                        View.VISIBLE
                    else
                        View.GONE

                findViewById<TextView>(R.id.tvEditorActionDetailedTitle).apply {
                    setText(step.titleId)

                    // The bleed step doesn't count when it is skipped
                    val current = step.ordinal + 1 - if (bleedCheckSkipped && step.ordinal > DesignEditorActivity.PrintStep.BLEED.ordinal)
                        1
                    else
                        0

                    // The total counts three steps, or two when bleed is skipped, matching the
                    // current number above.
                    val total = if (bleedCheckSkipped) 2 else 3

                    this@with.findViewById<TextView>(R.id.tvEditorActionDetailedStep).setText(getStringWithArgs(R.string.step_d1_of_d2, current, total))

                    // The bleed step starts with status false; every other step passes null.
                    setActionStatus(
                        if (step == DesignEditorActivity.PrintStep.BLEED)
                            false
                        else
                            null
                    )

                    // The fragment gets the same current/total numbers as the header, so both show
                    // the same position.
                    val fragment: ScreenFragment = step.screen.create()
                    fragment.withArgs(
                        "argPrintOrder" to printOrder.toJsonString(),
                        "argPrintMirrorEdges" to bleedAbsent,
                        "argPrintStepCurrent" to current,
                        "argPrintStepTotal" to total
                    )
                    showFragment(fragment)
                    setPrintStepShown(true)

                    // Phones are locked to user portrait during the step; tablets keep their
                    // orientation.
                    if (!isTablet)
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                }
            } else
                closePrintAction()
        }
    }

}
