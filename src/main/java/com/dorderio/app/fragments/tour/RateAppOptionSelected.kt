/*
 * Click handler for the rate-app options list. It maps the tapped index to a string resource id in
 * options and logs that resource's entry name. It then opens a live-bug feedback form, shows the
 * performance dialog, or opens an unhappy-feedback form. For the unhappy form a screenshot is
 * attached only when owner allows it and the tapped row is the first or last one. For example,
 * with four options, which 0 or 3 qualifies and 1 or 2 does not.
 */
package com.dorderio.app.fragments.tour

import org.jetbrains.anko.AlertBuilder
import app.callbacks2.Analytics
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R

internal class RateAppOptionSelected(
    private val options: List<Int>,
    private val activity: FragmentActivity,
    private val performanceDialogBuilder: AlertBuilder<AlertDialog>,
    private val owner: RateAppDialog
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        // which must be a valid index into options, or this throws.
        val what = options[which]
        val optionName = activity.resources.getResourceEntryName(what)

        Analytics.logEvent("users_want_us_to", mapOf("action" to optionName))

        when (what) {
            R.string.fix_crashes_or_errors ->
                activity.showFeedbackFormAppendingData(
                    type = Support.LIVE_BUG,
                    screenshot = owner.addScreenshot
                ) { joData ->
                    joData.put("reason", optionName)
                }
            R.string.make_it_faster ->
                performanceDialogBuilder.showAlertWithButtonDescriptions()
            else ->
                activity.showFeedbackFormAppendingData(
                    type = Support.UNHAPPY,
                    screenshot = owner.addScreenshot && (which == 0 || which == options.lastIndex)
                ) { joData ->
                    joData.put("reason", optionName)
                }
        }
    }
}
