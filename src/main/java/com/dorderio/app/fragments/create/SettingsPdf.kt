package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import com.dorderio.app.activity.main.SettingsActivity

/** The PDF viewer's settings: the app's settings screen, which holds them. */
object SettingsPdf {
    fun showPdfSettings(activity: Activity) = activity.startActivity(Intent(activity, SettingsActivity::class.java))
}
