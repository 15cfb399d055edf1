/*
 * Shows the print-quality check for the first page of a print order in a pull-out panel, and
 * reports the panel content's height so the picker can fit it. The nullable passed flag drives the
 * screen: null means the check is running, false means low quality with Fix and Skip, and true
 * means high quality with Continue. onCreate restores the order and any saved result. onCreateView
 * draws the current state and starts a check when no result is known, and the started and finished
 * events change the flag and redraw through updateUi.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.activity.main.hideCart
import com.dorderio.app.model.Event
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.core.view.Button
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.invitations.R
import app.model.PrintOrder
import app.display.ResourceHelper
import app.core.FragmentUtils
import app.core.setImageTint

class PullOutPrintImages : ScreenFragment() {
    override val screen = Screen.PULL_OUT_PRINT_IMAGES
    override val layoutId get() = R.layout.fragment_pull_out_print_images

    private lateinit var order: PrintOrder
    /**
     * Null while the check is pending; it survives recreation through the PASSED key written in
     * onSaveInstanceState.
     */
    private var passed: Boolean? = null
    /**
     * Last height posted to the picker, so the same height is not posted twice; since it starts at
     * NO_VALUE (0), a measured height of 0 is never posted.
     */
    private var lastLayoutHeight: Int = NO_VALUE

    /**
     * Every branch sets the same icon, buttons, message and background, so calling this after any
     * change of passed fully replaces the previous state.
     */
    private fun updateUi() {
        val progressLoading = view?.findViewById<View>(R.id.progressLoading)
        progressLoading?.setVisibilityOverridable(if (passed == null) View.VISIBLE else View.GONE)

        if (passed != null)
            view?.findViewById<View>(R.id.progressLoading)?.visibility = View.GONE

        view?.findViewById<RelativeLayout>(R.id.rlStatus)?.run {
            setBackgroundResource(when (passed) {
                null -> {
                    view?.findViewById<ImageView>(R.id.ivIcon)?.visibility = View.INVISIBLE
                    view?.findViewById<Button>(R.id.bSkip)?.visibility = View.GONE
                    view?.findViewById<Button>(R.id.bContinue)?.visibility = View.INVISIBLE
                    view?.findViewById<TextView>(R.id.tvMessage)?.setText(R.string.loading)
                    R.drawable.rectangle_neutral_rounded
                }
                false -> {
                    view?.findViewById<ImageView>(R.id.ivIcon)?.visibility = View.VISIBLE
                    view?.findViewById<Button>(R.id.bSkip)?.visibility = View.VISIBLE
                    view?.findViewById<Button>(R.id.bContinue)?.run {
                        visibility = View.VISIBLE
                        // Fix only posts cmdHidePullOutPicker, while Continue and Skip hand
                        // control back to the activity.
                        setOnClickListener { Event("cmdHidePullOutPicker").post() }
                        setText(R.string.fix)
                    }
                    view?.findViewById<TextView>(R.id.tvMessage)?.setText(R.string.your_images_are_low_quality_and_will_look_blurry_or_pixelated_when_printed)
                    view?.findViewById<ImageView>(R.id.ivIcon)?.run {
                        setImageTint(ResourceHelper.getFragmentColor(this@PullOutPrintImages, R.color.error))
                        setImageResource(R.drawable.ic_exclamation_24dp)
                    }
                    R.drawable.rectangle_failure_rounded
                }
                true -> {
                    view?.findViewById<ImageView>(R.id.ivIcon)?.visibility = View.VISIBLE
                    view?.findViewById<Button>(R.id.bSkip)?.visibility = View.GONE
                    view?.findViewById<Button>(R.id.bContinue)?.run {
                        visibility = View.VISIBLE
                        // Calls the EditorActivity's onPrintOrderLayoutFixesResult; when the
                        // activity is another type or the callback is null, the elvis falls back
                        // to hideCart.
                        setOnClickListener { (activity as? EditorActivity)?.onPrintOrderLayoutFixesResult?.invoke() ?: activity?.hideCart() }
                        setText(R.string.action_continue)
                    }
                    view?.findViewById<TextView>(R.id.tvMessage)?.setText(R.string.your_images_are_high_quality_and_will_look_clear_and_sharp_when_printed)
                    view?.findViewById<ImageView>(R.id.ivIcon)?.run {
                        setImageTint(ResourceHelper.getFragmentColor(this@PullOutPrintImages, R.color.green))
                        setImageResource(R.drawable.ic_done_24dp)
                    }
                    R.drawable.rectangle_success_rounded
                }
            })
        }

        // Report the content height so the pull-out picker can resize to fit it
        if (passed == null) {
            // While loading, the height is read on each layout of rlContent and posted only on
            // change, e.g. 240 then 240 posts once.
            view?.findViewById<RelativeLayout>(R.id.rlContent)?.onLaidOut(this) {
                val newHeight = height
                if (newHeight != lastLayoutHeight) {
                    lastLayoutHeight = newHeight
                    Event("cmdSetPullOutPickerHeight", newHeight).post(0L)
                }
            }
        } else {
            // Once a result is shown, the height is read a single time after 100 ms, following the
            // visibility and text changes above, rather than on each layout.
            runAfterDelay(100L) {
                view?.findViewById<RelativeLayout>(R.id.rlContent)?.height?.let { newHeight ->
                    if (newHeight != lastLayoutHeight) {
                        lastLayoutHeight = newHeight
                        Event("cmdSetPullOutPickerHeight", newHeight).post(0L)
                    }
                }
            }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Step numbers default to 1 of 3 when the arguments or either key are missing.
        view?.findViewById<TextView>(R.id.tvStep)!!
            .setText(ResourceHelper.format(R.string.step_d1_of_d2, arguments?.getInt("argPrintStepCurrent", 1) ?: 1, arguments?.getInt("argPrintStepTotal", 3) ?: 3))

        updateUi()

        // A check starts only when no result was restored; the first page is sent, or null if the
        // page list is empty.
        if (passed == null)
            Event("cmdCheckImageQuality", data = order.project!!.pages!!.firstOrNull()).post(0L)

        view?.findViewById<Button>(R.id.bSkip)!!.setOnClickListener { (activity as? EditorActivity)?.onPrintOrderLayoutFixesResult?.invoke() ?: activity?.hideCart() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order is read from JSON in the arguments through the Gson token class; without
        // arguments an empty PrintOrder is used.
        order = arguments?.getJsonExtraFromBundle<PrintOrder>("argPrintOrder", PullOutPrintImagesOrderToken()) ?: PrintOrder()
        // Keeps the current value unless a saved PASSED exists, so a restored true or false skips
        // the check in onCreateView.
        passed = if (savedInstanceState?.containsKey("PASSED") == true) savedInstanceState.getBoolean("PASSED") else passed
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdCheckImageQualityStarted" -> {
                // Ignored while not resumed or after a pass; a previous failure resets to loading
                // so the old message and buttons are hidden.
                if (FragmentUtils.isResumedCompat(this) && passed != true) {
                    view?.findViewById<View>(R.id.progressLoading)?.setVisibilityOverridable(View.VISIBLE)
                    view?.findViewById<ImageView>(R.id.ivIcon)?.visibility = View.INVISIBLE
                    if (passed == false) {
                        passed = null
                        updateUi()
                    }
                }
            }
            "cmdCheckImageQualityFinished" -> {
                if (FragmentUtils.isResumedCompat(this)) {
                    Event("cmdPrintPullOutPickerStillAlive").post(0L)
                    // A missing flag counts as failed.
                    passed = event.flag == true
                    updateUi()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null result removes the key, so a restore yields null and the check runs again.
        passed?.let { outState.putBoolean("PASSED", it) } ?: outState.remove("PASSED")
    }

    companion object {
        const val NO_VALUE = 0
    }
}
