package com.dorderio.core.activity

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import app.display.ResourceHelper
import app.display.getDefaultPreferences
import app.display.hideKeyboard
import com.dorderio.invitations.R

/**
 * The drawer toggle of [DrawerActivity]: the toolbar's hamburger/arrow that opens and closes the
 * drawer. Opening it hides the keyboard and records that the user has learned the drawer (so it no
 * longer opens by itself); open and close are passed on to the activity.
 */
class ViewDrawerToggle(
    private val activity: Activity,
    drawerLayout: DrawerLayout,
    toolbar: Toolbar?,
    @StringRes openDrawerContentDescRes: Int,
    @StringRes closeDrawerContentDescRes: Int
) : ActionBarDrawerToggle(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes) {

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        activity.currentFocus?.hideKeyboard()
        val key = ResourceHelper.getString(R.string.key_learned_drawer)
        val prefs = getDefaultPreferences()
        if (!prefs.getBoolean(key, false))
            prefs.edit().putBoolean(key, true).apply()
        (activity as? DrawerActivity)?.notifyDrawerOpened(drawerView)
    }

    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)
        (activity as? DrawerActivity)?.notifyDrawerClosed(drawerView)
    }
}
