/*
 * Decides where the app goes when it is reopened from an intent, then finishes itself. A non-zero
 * argCompanyId first switches to that company when the company is cached and not already active. A
 * failed or impossible switch shows a membership alert, and closing it continues to reopen. reopen
 * reads extras to open notifications now, defer them through Dorderio.activityAction, or route to
 * the tab redirect or LandingActivity, and then it logs the free-version offer and finishes.
 */
package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle
import androidx.core.content.pm.ShortcutManagerCompat
import app.callbacks2.Analytics
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.main.NotificationsActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.buildUtmUrl
import com.dorderio.app.utilities.changeCompany
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.isDorderioNonVideo
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.showToast
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import app.display.cachedAccentColor
import app.display.getStringWithArgs
import app.display.string
import org.jetbrains.anko.intentFor
import app.core.logException
import app.core.openUrl

class AppReopenActivity : ToolbarActivity() {

    override val layoutId: Int
        get() = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val companyId = intent.getIntExtra("argCompanyId", 0)

        if (companyId != 0 && isNotLoggedIn() && getActiveCompanyId() != companyId) {
            // A null company cache counts as not cached, because the null-safe result is compared
            // to true.
            val isCompanyInCache = Cache.companies?.any { it.id == companyId } == true

            if (isCompanyInCache)
                changeCompany(companyId) { success ->
                    if (success)
                        reopen()
                    else
                        showNotPartOfCompany(companyId)
                }
            else
                showNotPartOfCompany(companyId)
        } else {
            reopen()
        }
    }

    fun reopen() {
        // One more than the extra: with no extra this is 1, and with ACTIVITIES_ABOUT_TO_CLOSE of
        // 2 it is 3.
        val numOpenActivities = intent.getIntExtra("ACTIVITIES_ABOUT_TO_CLOSE", 0) + 1

        if (intent.getBooleanExtra("OPEN_NOTIFICATIONS_SCREEN", false) && isDorderioNonVideo()) {
            if (isNotLoggedIn()) {
                startActivity(intentFor<NotificationsActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                // With numOpenActivities of 3, a cachedAccentColor of 3 or less takes showToast,
                // and a larger value takes iToastRes.
                if (cachedAccentColor <= numOpenActivities)
                    showToast(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)
                else
                    iToastRes(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)

                // The notifications screen is opened later, through Dorderio.activityAction,
                // rather than now.
                Dorderio.activityAction = {
                    it.startActivity(intentFor<NotificationsActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        } else if (cachedAccentColor <= numOpenActivities) {
            // Signed out, the app opens at its start to sign in; the redirect stored for after
            // the sign-in stays.
            if (isNotLoggedIn()) RedirectTarget.TAB.redirect(this, BottomTab.defaultTab().name)
            else startActivity(intentFor<LandingActivity>())
        }

        if (intent.getBooleanExtra("REDIRECT_TO_FREE_VERSION", false))
            // Logged whenever the extra is set, whichever branch above ran.
            Analytics.logEvent("Opened free version offer")

        // finish runs on every path through reopen, including after another screen has been
        // started.
        finish()
    }

    fun showNotPartOfCompany(companyId: Int) {
        try {
            // The shortcut id is built from the company id, so 42 gives company_42. Any failure is
            // logged at level 5, and the alert still shows.
            ShortcutManagerCompat.removeDynamicShortcuts(this, listOf("company_$companyId"))
        } catch (t: Throwable) {
            logException(5, t)
        }

        // If no dialog is returned, reopen runs at once; otherwise it runs when the dialog is
        // dismissed, so the flow continues after the alert closes.
        showAlertWithButtonDescriptions(
            alertCompat(
                getStringWithArgs(R.string.please_ask_your_admin_to_make_you_a_member_or_visit_s_etc, string(R.string.dorderio_com_enterprise))
            ) {
                positiveButton(R.string.dorderio_com_enterprise) {
                    Analytics.logEvent("WeBrand learn more")
                    openUrl(this@AppReopenActivity, buildUtmUrl("app%20landing%20screen"))
                }
                negativeButton(android.R.string.cancel) { }
            }
        )?.setOnDismissListener { reopen() } ?: reopen()
    }

    companion object {
        const val defaultRequestCode = 0
    }
}
