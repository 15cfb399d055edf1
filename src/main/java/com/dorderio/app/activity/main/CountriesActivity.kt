package com.dorderio.app.activity.main

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import com.dorderio.app.DialogScreen
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.DialogScreenFragment
import org.jetbrains.anko.startActivity

/**
 * Picks a country for the profile: shows the country picker, whose selection reaches the caller as an
 * event, and closes with it.
 */
class CountriesActivity : ToolbarActivity(), DialogScreenFragment.DismissListener {

    companion object {
        @JvmStatic
        fun start(activity: Activity) = activity.startActivity<CountriesActivity>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null)
            showDialog(DialogScreen.COUNTRY_PICKER.create())
    }

    override fun onDismissed(screenName: String?, dialog: DialogInterface?) = finish()
}
