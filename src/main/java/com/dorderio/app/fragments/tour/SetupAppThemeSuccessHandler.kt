/*
 * Runs after the theme setup step succeeds. It logs the chosen night mode and default UI value and
 * grants the setup-finish incentive. If the theme equals the dialog's selectedTheme, it only
 * dismisses the dialog. Otherwise it stores and applies the new night mode, then either restarts
 * the app, relaunches LandingActivity in a fresh task, or dismisses the dialog.
 */
package com.dorderio.app.fragments.tour

import app.callbacks2.Analytics
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.LandingActivity
import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.hasMicroApp
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isGridsOrCustomFlavor
import com.dorderio.app.utilities.isLogoEditorWithoutFlag
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPdfOrDorderioEdition
import com.dorderio.app.utilities.prefs
import com.dorderio.invitations.R
import app.display.getDefaultPreferences
import app.display.putString2
import app.display.putStringRes
import com.dorderio.app.model.IncentiveHelper
import app.core.toolbarActivity

class SetupAppThemeSuccessHandler(private val theme: Int, private val value: String, private val dialog: SetupAppThemeDialog, private val context: Context) : () -> Unit {
    override fun invoke() {
        Analytics.logEvent("App theme", mapOf("night_mode" to theme.toString()))
        Analytics.logEvent("default_ui", mapOf("value" to value))

        // The incentive is granted on both branches, whether or not the theme changed.
        IncentiveHelper.grant(Incentive.SETUP_FINISH)

        if (theme == dialog.selectedTheme) {
            dialog.dismiss()
        } else {
            // The theme is saved as its integer night-mode value in string form under the
            // prefsKeyTheme resource key.
            getDefaultPreferences().putStringRes(R.string.prefsKeyTheme, theme.toString())

            // This is written before the night mode is applied and before any restart or relaunch
            // below, so it is already stored when those happen.
            prefs.putString2("prefsKeySetupDialogOnStart", DialogScreen.SETUP_TEMPLATES_UNLOCKED.name)

            AppCompatDelegate.setDefaultNightMode(theme)

            // A restart happens on API level 21 exactly, or when the mode is follow-system,
            // whatever the flavor checks below would say.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || theme == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                dialog.toolbarActivity?.restartApp()
            else {
                if (isLogoEditorWithoutFlag())
                    context.startActivity(DrawerItem.CREATE.intent.setClass(context, LandingActivity::class.java).apply {
                        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
                        // FLAG_ACTIVITY_NEW_TASK, so both are set and the existing task is
                        // cleared.
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // first_page is the sum of two 0-or-1 terms, so it is 0, 1 or 2; for
                        // example, with a micro app, a non-grids/custom flavor, a PDF flavor and
                        // the company flow, both terms are 0 and the landing pager opens at page
                        // 0.
                        putExtra("first_page", (if (hasMicroApp() && !isGridsOrCustomFlavor()) 0 else 1) +
                                (if ((isPdfFlavor() || !isPdfOrDorderioEdition()) &&
                                        (isCompanyFlow() || !isDorderioFlavor() || hasMicroApp())) 0 else 1))
                    }) else dialog.dismiss()
            }
        }
    }
}
