/*
 * Lists the account incentives a user can act on, each with a label resource, the available-action
 * keys it covers and an onExecute that performs it. reward and findNext read the cached
 * available-action list from default preferences, so their results follow whatever was last stored
 * there. findNext returns the first constant, in declaration order, whose first key still has a
 * positive count. When none matches it falls back to BUY_CREDITS, or null. The setup incentives
 * open a web page instead of the in-app flow outside the dorderio flavor.
 */
package com.dorderio.app.model

import app.model.AvailableAction
import app.model.AvailableActionListType
import app.core.setArgs
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.buyCredits
import com.dorderio.app.utilities.fetchAvailableActions
import com.dorderio.app.utilities.fetchCredit
import com.dorderio.app.utilities.hasMicroApp
import com.dorderio.app.utilities.hasProUnlockedAccount
import com.dorderio.app.utilities.isCompanyOrPdfUnlocked
import com.dorderio.app.utilities.isCompanyOrPremium
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.isVideoOrPaid
import com.dorderio.app.utilities.openWebPage
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.updateUserRoles
import com.dorderio.app.utilities.withUserDetails
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import app.core.callerId
import org.jetbrains.anko.startActivity
import app.display.getBoolean
import app.display.getDefaultPreferences
import com.dorderio.core.util.getObject

/**
 * keys feeds two things: reward sums credits over all of them, while findNext looks only at the
 * first.
 */
enum class Incentive(private val defaultActionTextId: Int, val keys: Array<String>) {
    SETUP(R.string.set_up_your_account, arrayOf("welcome", "some_user_details", "all_user_details")) {
        override val actionTextId get() = if (isPdfFlavor || isVideoFlavor) R.string.set_up_your_dorderio_account else super.actionTextId

        override fun onExecute(activity: ToolbarActivity, callerId: Int, flag: Boolean) {
            // showWebPage returns true once it has opened the page, so the in-app setup starts
            // only in the dorderio flavor.
            if (!showWebPage(activity)) {
                withUserDetails(activity) {
                    activity.startActivity(android.content.Intent(activity, AccountSetupActivity::class.java))
                }
            }
        }
    },
    /**
     * Same as SETUP without "welcome", so findNext chooses it by the "some_user_details" count.
     */
    SETUP_START(R.string.set_up_your_account, arrayOf("some_user_details", "all_user_details")) {
        override val actionTextId get() = if (isPdfFlavor || isVideoFlavor) R.string.set_up_your_dorderio_account else super.actionTextId

        override fun onExecute(activity: ToolbarActivity, callerId: Int, flag: Boolean) {
            if (!showWebPage(activity)) {
                withUserDetails(activity) {
                    activity.startActivity(android.content.Intent(activity, AccountSetupActivity::class.java))
                }
            }
        }
    },
    SETUP_FINISH(R.string.finish_setting_up_your_account, arrayOf("all_user_details")) {
        override val actionTextId get() = if (isPdfFlavor || isVideoFlavor) R.string.set_up_your_dorderio_account else super.actionTextId

        override fun onExecute(activity: ToolbarActivity, callerId: Int, flag: Boolean) {
            if (!showWebPage(activity)) {
                // Only a first dorderio_general_use entry equal to the personal type opens project
                // setup; any other value, or none, opens business setup.
                withUserDetails(activity) {
                    ((it["dorderio_general_use"] as Collection<*>?)?.firstOrNull() as String?).let { useArea ->
                        activity.startActivity(
                            (if (useArea == UserType.PERSONAL.toLowerCaseName()) Screen.SETUP_PROJECTS else Screen.SETUP_BUSINESS)
                                .intent
                                .setClass(activity, AccountSetupActivity::class.java)
                        )
                    }
                }
            }
        }
    },
    VALIDATE(R.string.validate_your_email, arrayOf("email_validation")) {
        // Marks the action done, refreshes credit and actions unless the user is video-flavored or
        // paid, then posts cmdEmailValidated with callerId as its number.
        private fun onValidated(activity: ToolbarActivity, callerId: Int) {
            AvailableAction.reportCompleted(this)

            if (!isVideoOrPaid) {
                fetchCredit(activity)
                fetchAvailableActions(activity)
            }

            activity.iToastRes(R.string.validation_success)
            Event("cmdEmailValidated", callerId).post()
        }

        override fun onExecute(activity: ToolbarActivity, callerId: Int, flag: Boolean) {
            // A cached validated flag skips the role refresh and the progress dialog.
            if (getDefaultPreferences().getBoolean("validated")) {
                onValidated(activity, callerId)
            } else {
                activity.showProgress(R.string.processing)

                updateUserRoles(activity) { success ->
                    if (activity.dismissProgress2()) {
                        if (success) {

                            // The roles refresh may have stored the flag; if it is still unset,
                            // the validation dialog opens with callerId so it can report back.
                            if (getDefaultPreferences().getBoolean("validated")) {
                                onValidated(activity, callerId)
                            } else {
                                val f = DialogScreen.SETUP_EMAIL_VALIDATION.create()
                                f.setArgs("argPdfFlow" to true)
                                f.callerId = callerId.toLong()
                                activity.showDialogFragment(f)
                            }
                        } else {
                            activity.showRequestError()
                        }
                    }
                }
            }
        }
    },
    BUY_CREDITS(R.string.buy_credits, arrayOf()) {
        // There are no keys to sum here, so the reward is fixed at 10.
        override val reward get() = 10

        override fun onExecute(activity: ToolbarActivity, callerId: Int, flag: Boolean) {
            activity.buyCredits("More credit")
        }
    };

    abstract fun onExecute(activity: ToolbarActivity, callerId: Int = 0, flag: Boolean = false)

    open val actionTextId get() = defaultActionTextId

    /**
     * Sums the credits of stored actions whose key is in keys and whose count is positive. For
     * example, with keys welcome and some_user_details, welcome (count 1, credits 5) and
     * some_user_details (count 0, credits 3) give 5. An empty list gives 0.
     */
    open val reward get() =
        getDefaultPreferences().getObject("prefsKeyAvailableActions", AvailableActionListType())
            .takeIf { it.isNotEmpty() }?.map {
                if (it.key in keys && it.count > 0)
                    it.credits
                else
                    0
            }?.sum() ?: 0

    fun showWebPage(activity: ToolbarActivity): Boolean {
        return if (!isDorderioFlavor) {
            activity.openWebPage(App.DORDERIO, "incentive/${toLowerCaseName()}")
            true
        } else
            false
    }

    companion object {
        /** First incentive with an available action still worth credits, else buying credits for users who may need them. */
        fun findNext(): Incentive? {
            val availableActions = getDefaultPreferences().getObject("prefsKeyAvailableActions", AvailableActionListType())

            // The labelled return makes the lambda answer true exactly when the condition holds.
            // SETUP-named constants are skipped while hasMicroApp is true.
            return values().find {
                (!(hasMicroApp && it.name.contains("SETUP")) &&
                        availableActions.any { a -> a.key == it.keys.firstOrNull() && a.count > 0 })
                    .also { b -> if (b) return@find b }
                false
            } ?: if (!isCompanyOrPremium && !(isPdfFlavor && isCompanyOrPdfUnlocked) && !hasProUnlockedAccount) BUY_CREDITS else null
        }
    }
}
