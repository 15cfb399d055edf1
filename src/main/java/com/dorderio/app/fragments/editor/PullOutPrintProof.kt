/*
 * Shows one step of a print order in a pull-out panel: it downloads the order's PDF proof and
 * keeps the user from continuing until the download succeeds. The state lives in `success`, which
 * is null while the download runs, false after a failure and true once it is done. `onCreate`
 * reads the order and the mirror-edges flag from the arguments and restores saved state.
 * `onCreateView` wires up the views and starts `checkProof` only on a fresh start. Download events
 * from the event bus update `success`, `item`, `urlString` and `downloadStatus`, then call
 * `updateUi`, which redraws the status box and posts the content height to the host.
 */
package com.dorderio.app.fragments.editor

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.anyGranted
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.putJsonExtra
import com.dorderio.core.util.requestPermissionsForFragment
import com.dorderio.core.util.setVisibilityOverridable
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import app.callbacks2.AppConfig
import app.dialogs.ServerUrls
import app.display.ResourceHelper
import app.core.AppLogger
import app.display.hideKeyboard
import app.core.isActive
import app.core.toolbarActivity
import kotlinx.android.synthetic.main.fragment_pull_out_print_proof.*
import app.model.FileUploadEvent
import app.model.PrintOrder
import org.jetbrains.anko.startActivity
import app.listeners.ClickListener

class PullOutPrintProof : ScreenFragment() {

    /**
     * Parsed from the "argPrintOrder" argument, or an empty `PrintOrder` if it is missing;
     * download events are accepted only when their order id matches this one.
     */
    lateinit var order: PrintOrder
    /**
     * Last height posted with cmdSetPullOutPickerHeight, so the same height is not posted twice.
     */
    var pullOutPickerHeight = 0
    private var mirrorEdges = false
    var reviewed = false
    private var success: Boolean? = null
    var urlString: String? = null
    /**
     * URI string of the downloaded PDF that the review action opens; it is set only by
     * cmdPrintPdfDownloaded.
     */
    private var item: String? = null
    /**
     * Latest progress or failure details; while `success` is null, `updateUi` shows its status
     * text instead of the default message.
     */
    private var downloadStatus: FileUploadEvent? = null

    override val screen = Screen.PULL_OUT_PRINT_PROOF

    /**
     * Animators keyed by view id, so a second pulse on the same view replaces the first.
     */
    private val animators = SparseArray<Animator>()

    companion object {
        const val NO_FLAGS = 0
    }

    /**
     * Scales the view to 1.2 over 200 ms, then reverses once, so the view is back at scale 1 after
     * about 400 ms.
     */
    fun animatePulse(view: View) {
        val id = view.id

        // Cancelling alone could leave the view part-way scaled, so the scale is reset to 1 before
        // the new pulse starts.
        animators.get(id)?.apply {
            cancel()
            view.scaleX = 1f
            view.scaleY = 1f
        }

        val animator = ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat("scaleX", 1.2f),
            PropertyValuesHolder.ofFloat("scaleY", 1.2f)
        ).apply {
            duration = 200L
            repeatCount = 1
            repeatMode = ValueAnimator.REVERSE
        }

        animators.put(id, animator)
        animator.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        order = arguments?.getJsonExtraFromBundle<PrintOrder>("argPrintOrder", PrintOrderTypeToken()) ?: PrintOrder()
        mirrorEdges = arguments?.getBoolean("argPrintMirrorEdges") ?: false

        reviewed = savedInstanceState?.getBoolean("REVIEWED") ?: false
        // When the key is missing, the field keeps its current value, which is null on a new
        // instance.
        success = if (savedInstanceState?.containsKey("SUCCESS") == true) savedInstanceState.getBoolean("SUCCESS") else success
        urlString = savedInstanceState?.getString("argUrlString")
        item = savedInstanceState?.getString("item")
        downloadStatus = savedInstanceState?.getJsonExtraFromBundle("STATUS", DownloadStatusTypeToken())
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Falls back to "3 of 3" when the step arguments are missing.
        tvStep.text = getString(
            R.string.step_d1_of_d2,
            arguments?.getInt("argPrintStepCurrent", 3) ?: 3,
            arguments?.getInt("argPrintStepTotal", 3) ?: 3
        )

        tvTerms.run {
            text = AppLogger.fromHtmlCompat(
                getString(
                    R.string.i_agree_to_the_s_terms_of_use,
                    "${ServerUrls.baseUrl}legal/print-order-terms/?app=1"
                )
            )
            // Tapping a link opens WebContainerActivity and passes the tapped value as the "text"
            // extra.
            SelectableLinkMovementMethod.applyTo(this, false) {
                context?.run {
                    startActivity<WebContainerActivity>("text" to it)
                }
            }
        }

        // Clicking anywhere on the row toggles its checkbox.
        llSatisfied.setOnClickListener { cbSatisfied.toggle() }

        llTerms.setOnClickListener { cbTerms.toggle() }

        bContinue.setOnClickListener(ClickListener(this, 16))

        updateUi()

        // Only a first creation with no known result starts the download; a recreated fragment
        // shows its restored state instead.
        if (success == null && savedInstanceState == null)
            checkProof()
    }

    fun checkProof() {
        // Posts cmdCheckProof only when `requestPermissionsForFragment` returns true; results for
        // request code 9002 come back through `onRequestPermissionsResult`.
        if (requestPermissionsForFragment(9002, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            Event("cmdCheckProof", urlString.orEmpty(), flag = mirrorEdges).post(0)
    }

    @SuppressLint("SetTextI18n")
    private fun updateUi() {
        progressLoading?.setVisibilityOverridable(if (success == null) View.VISIBLE else View.GONE)

        if (success != null)
            progressLoading?.visibility = View.GONE

        // The `when` branch gives the background drawable, and each branch also sets up the icon,
        // the action button, the message and whether the agreement controls are enabled.
        rlStatus?.run {
            setBackgroundResource(
                when (success) {
                    // Download in progress: the status text, or a default two-line message, is
                    // shown, every agreement control is disabled, and the terms text takes the
                    // colour of the satisfied text in its non-checkable state.
                    null -> {
                        ivIcon?.visibility = View.GONE
                        bAction?.visibility = View.GONE
                        tvMessage?.text = downloadStatus?.status
                            ?: "${getString(R.string.preparing_file)}\n${getString(R.string.check_your_notifications_for_requested_download)}"
                        tvSatisfied?.isEnabled = false
                        tvTerms?.setTextColor(tvSatisfied.textColors.run { getColorForState(intArrayOf(-android.R.attr.state_checkable), defaultColor) })
                        cbSatisfied?.isEnabled = false
                        cbTerms?.isEnabled = false
                        bContinue?.isEnabled = false
                        R.drawable.rectangle_neutral_rounded
                    }
                    // Failure: the action button becomes Retry, which runs `checkProof` again, and
                    // every agreement control stays disabled.
                    false -> {
                        ivIcon?.visibility = View.VISIBLE
                        bAction?.visibility = View.VISIBLE
                        bAction?.setText(R.string.retry)
                        bAction?.setOnClickListener {
                            checkProof()
                        }
                        tvMessage?.text = getString(R.string.failed_to_download_s, "PDF")
                        ivIcon?.run {
                            AppLogger.setImageTint(this, ResourceHelper.getFragmentColor(this@PullOutPrintProof, R.color.error))
                            setImageResource(R.drawable.ic_exclamation_24dp)
                        }
                        tvSatisfied?.isEnabled = false
                        tvTerms?.setTextColor(tvSatisfied.textColors.run { getColorForState(intArrayOf(-android.R.attr.state_checkable), defaultColor) })
                        cbSatisfied?.isEnabled = false
                        cbTerms?.isEnabled = false
                        bContinue?.isEnabled = false
                        R.drawable.rectangle_failure_rounded
                    }
                    // Success: the terms row appears, every agreement control is enabled, and the
                    // action button opens the PDF in an external viewer.
                    true -> {
                        ivIcon?.visibility = View.VISIBLE
                        rlTerms?.visibility = View.VISIBLE
                        bAction?.visibility = View.VISIBLE
                        bAction?.setText(R.string.review_pdf_proof)
                        bAction?.setOnClickListener {
                            // This value is read before the viewer starts so that it can be
                            // compared with the value read one second later.
                            val originallyRunningActivities = ResourceHelper.cachedPrimaryColor
                            item?.let {
                                startActivity(
                                    Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(Uri.parse(it), "application/pdf")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                )
                            }
                            // Once another activity has taken over, the proof counts as reviewed
                            runAfterDelay(1000) {
                                // The proof is marked reviewed only if the value has changed, the
                                // download still counts as a success and the PDF URI is still
                                // known.
                                if (ResourceHelper.cachedPrimaryColor != originallyRunningActivities && success == true && item != null)
                                    reviewed = true
                            }
                        }
                        tvMessage?.setText(R.string.download_complete)
                        ivIcon?.run {
                            AppLogger.setImageTint(this, ResourceHelper.getFragmentColor(this@PullOutPrintProof, R.color.green))
                            setImageResource(R.drawable.ic_done_24dp)
                        }
                        tvSatisfied?.isEnabled = true
                        tvTerms?.setTextColor(tvSatisfied.textColors)
                        cbSatisfied?.isEnabled = true
                        cbTerms?.isEnabled = true
                        bContinue?.isEnabled = true
                        R.drawable.rectangle_success_rounded
                    }
                }
            )
        }

        // With no result and no status yet, the height is read once layout is done; in every other
        // case it is read after a 100 ms delay. For example, a height of 480 against a stored 0
        // stores 480 and posts it, and a later reading of 480 posts nothing.
        if (success == null && downloadStatus == null) {
            rlContent?.onLaidOut(this) {
                val height = this.height

                if (height != pullOutPickerHeight) {
                    pullOutPickerHeight = height
                    Event("cmdSetPullOutPickerHeight", height).post(0)
                }
            }
        } else {
            runAfterDelay(100) {
                rlContent?.height?.let {
                    if (it != pullOutPickerHeight) {
                        pullOutPickerHeight = it
                        Event("cmdSetPullOutPickerHeight", it).post(0)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // An OK result for request code 9002 cancels the whole print flow.
        if (requestCode == 9002) {
            activity?.hideKeyboard()

            if (resultCode == Activity.RESULT_OK)
                Event("cmdCancelPrintFlow").post(0)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 9002) {
            if (grantResults.anyGranted()) {
                success = false
                updateUi()

                showFragmentToast(getString(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, AppConfig.appName))
            } else if (grantResults.isNotEmpty()) {
                success = null
                updateUi()

                checkProof()
            }
        }
    }

    class PrintOrderTypeToken : TypeToken<PrintOrder>()

    class DownloadStatusTypeToken : TypeToken<FileUploadEvent>()

    /**
     * Each nullable value is written when it is set and removed when it is null, so `onCreate`
     * reads back exactly the current state; `downloadStatus` is saved as JSON and read back with
     * DownloadStatusTypeToken.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("REVIEWED", reviewed)
        success?.let { outState.putBoolean("SUCCESS", it) } ?: outState.remove("SUCCESS")
        urlString?.let { outState.putString("argUrlString", it) } ?: outState.remove("argUrlString")
        item?.let { outState.putString("item", it) } ?: outState.remove("item")
        downloadStatus?.let { outState.putJsonExtra("STATUS", it) } ?: outState.remove("STATUS")
    }

    /**
     * Leaving the screen after a successful download with a known PDF counts as having reviewed
     * it.
     */
    override fun onStop() {
        if (success == true && item != null)
            reviewed = true

        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @SuppressLint("SetTextI18n")
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPrintPdfDownloaded" -> {
                // Events for a different order id, or events that arrive while the fragment is not
                // active, are ignored.
                if (isActive && (event.data as? PrintOrder)?.id == order.id) {
                    // Every event that is handled also posts cmdPrintPullOutPickerStillAlive.
                    Event("cmdPrintPullOutPickerStillAlive").post(0)
                    success = true
                    urlString = event.string
                    item = event.text
                    updateUi()

                    // When `toolbarActivity` is missing or not running, the proof is marked
                    // reviewed straight away.
                    if (!(toolbarActivity?.isRunning ?: false))
                        reviewed = true
                }
            }
            "cmdPrintPdfDownloadFail" -> {
                if (isActive) {
                    Event("cmdPrintPullOutPickerStillAlive").post(0)
                    success = false
                    downloadStatus = event.data as? FileUploadEvent
                    // The status URI is used only when it starts with http; otherwise the event's
                    // string is used.
                    urlString = downloadStatus?.uri?.takeIf { AppLogger.startsWithHttp(it) } ?: event.string

                    // A failure with details redraws the error state, and a CONTACT action also
                    // shows an indefinite snackbar whose Help button opens the feedback form with
                    // reason "download_timeout". A failure without details shows a cancellation
                    // toast and dismisses the screen.
                    downloadStatus?.let {
                        updateUi()

                        if (it.action == FileAction.CONTACT)
                            showSnackbar(it.status, Snackbar.LENGTH_INDEFINITE, ResourceHelper.getFragmentColor(this, R.color.error),
                                    ResourceHelper.getString(R.string.help)) {
                                activity?.showFeedbackFormAppendingData { it.put("reason", "download_timeout") }
                            }
                    } ?: {
                        showFragmentToast(R.string.request_cancelled)
                        dismiss()
                    }()
                }
            }
            "cmdPrintPdfDownloadProgress" -> {
                if (isActive) {
                    Event("cmdPrintPullOutPickerStillAlive").post(0)
                    // A progress event puts the screen back into the in-progress state, even after
                    // an earlier failure, so `updateUi` shows the new status text.
                    success = null
                    downloadStatus = event.data as? FileUploadEvent
                    updateUi()
                }
            }
        }
    }

    /**
     * Layout whose views the synthetic imports above refer to.
     */
    override val layoutId get() = R.layout.fragment_pull_out_print_proof
}
