/*
 * Dialog fragment that asks the user to rate an exported PDF on a seek bar. The seek bar's
 * progress is zero-based, so rating = progress + 1. Releasing the bar logs the rating and marks
 * the current project as rated, then picks one of three paths. Below 5 it asks for feedback. At 9
 * or above it asks for a store review, but only the first time. In every other case it shows a
 * thank-you toast.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.widget.SeekBar
import app.callbacks2.Analytics
import app.callbacks2.OneSignalTagUpdater
import app.onboarding.RateExperienceDismissListener
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.requestReview
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.createAlertCompat
import com.dorderio.core.util.createAlertCompatForFragment
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import com.onesignal.OneSignal
import app.display.ResourceHelper
import app.display.getBoolean
import app.display.putBoolean
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.dialog_rate_experience.*
import app.ui.DialogDismissListener
import app.core.FragmentUtils

class RateExperience : DialogScreenFragment(), SeekBar.OnSeekBarChangeListener {
    override val screenName = "Rate Experience"

    override val layoutRes = R.layout.dialog_rate_experience

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Do nothing
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress 0 is shown as rating 1.
        tvRating?.text = ResourceHelper.formatInt(progress + 1)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val rating = seekBar.progress + 1
        val strRating = rating.toString()

        Analytics.logEvent(
            "experience_rating",
            mapOf(
                "item" to "pdf",
                "app" to "exampleApp",
                "rating" to strRating
            )
        )

        // The key includes the project id, so each project's rated flag is stored separately.
        prefs.putBoolean("prefsKeyProjectWasRated_${FragmentUtils.getProjectId(this)}", true)

        // Example: a rating of 9 with prefsKeyDoNotShowRating already set falls through to the
        // thank-you branch, as does any rating from 5 to 8.
        when {
            rating < 5 -> {
                // Starts as true and is cleared only by the send button, so closing or skipping
                // leaves it true for RateExperienceDismissListener.
                val skipped = Ref.BooleanRef()
                skipped.element = true

                createAlertCompatForFragment(
                    this,
                    R.string.please_explain_what_we_can_do_to_improve_your_experience,
                    R.string.thank_you_for_giving_us_feedback
                ) {
                    positiveButton(R.string.send_feedback) {
                        skipped.element = false
                        // The activity is read before dismiss() so the feedback form can still be
                        // opened from it after the fragment closes.
                        val activity = this@RateExperience.activity
                        this@RateExperience.dismiss()

                        activity?.showFeedbackFormAppendingData(
                            type = Support.UNHAPPY,
                            screenshot = true
                        ) {
                            // When there is no activity, the ?: falls back to skipFeedback with
                            // the same rating.
                            it.put("reason", "bad_pdf")
                                .put("project_id", FragmentUtils.getProjectId(this@RateExperience))
                                .put("rating", rating)
                        } ?: skipFeedback(rating)
                    }

                    negativeButton(R.string.skip) {}
                }.showAlertWithButtonDescriptions(feedback.button.contact.key)
                    ?.setOnDismissListener(RateExperienceDismissListener(skipped, this, rating))
                    ?: skipFeedback(rating)
            }
            rating >= 9 && !prefs.getBoolean("prefsKeyDoNotShowRating") -> {
                // The flag is set before the review request, so this branch runs at most once
                // across all projects.
                prefs.putBoolean("prefsKeyDoNotShowRating", true)

                httpClient

                OneSignal.getTags(OneSignalTagUpdater.INSTANCE)

                activity?.iToastRes(R.string.great_let_other_people_know_of_your_opinion)

                activity?.requestReview()

                dismiss()
            }
            else -> {
                activity?.iToastRes(R.string.thank_you_for_giving_us_feedback)
                dismiss()
            }
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        bClose.setOnClickListener { dismiss() }
        sbRating.setOnSeekBarChangeListener(this)
    }

    /**
     * Asks whether developers may check the file. The positive button's listener is replaced after
     * showing, which overrides the default auto-dismiss, so SkipFeedbackListener decides what
     * happens to the dialog it receives.
     */
    fun skipFeedback(rating: Int) {
        createAlertCompatForFragment(R.string.can_one_of_our_developers_check_your_file_to_investigate_this_further_q, null) {
            positiveButton(R.string.send_pdf) {}
            negativeButton(android.R.string.cancel) {}
        }.showAlertWithButtonDescriptions(feedback.button.contact.key)?.let { dialog ->
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                SkipFeedbackListener(this, rating, dialog)
            )
            dialog.setOnDismissListener(DialogDismissListener(this, 2))
        }
    }
}
