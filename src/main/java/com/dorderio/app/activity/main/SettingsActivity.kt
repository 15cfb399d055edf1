package com.dorderio.app.activity.main

import androidx.preference.Preference
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.DowngradeActivity
import com.dorderio.app.activity.OpenSourceLicensesActivity
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.logOut
import com.dorderio.core.activity.ToolbarPreferenceActivity
import com.dorderio.invitations.R
import org.jetbrains.anko.startActivity

/** Settings: profile, app theme, open source licences, downgrade (for paying users) and log out. */
class SettingsActivity : ToolbarPreferenceActivity() {

    override fun getPreferencesXml() = R.xml.preferences_settings

    override fun onPreferencesReady() {
        setTitle(R.string.settings)

        setPreferenceClickAction(findPreference(R.string.settings_key_profile)) { startActivity<EditProfileActivity>() }
        setPreferenceClickAction(findPreference(R.string.settings_key_theme)) { showDialog(DialogScreen.SETUP_APP_THEME.create()) }
        setPreferenceClickAction(findPreference(R.string.settings_key_licenses)) { startActivity<OpenSourceLicensesActivity>() }

        val downgrade = findPreference<Preference>(R.string.settings_key_downgrade)
        if (isPremium)
            setPreferenceClickAction(downgrade) { startActivity<DowngradeActivity>("argFromInApp" to true) }
        else
            preferenceFragment?.preferenceScreen?.let { removePreferenceSafely(it, downgrade) }

        setPreferenceClickAction(findPreference(R.string.settings_key_log_out)) { logOut(LogOutFlow.ACTIVE) }
    }
}
