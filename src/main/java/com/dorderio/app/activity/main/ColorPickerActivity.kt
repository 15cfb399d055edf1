package com.dorderio.app.activity.main

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.invitations.R

/**
 * Picks a colour from the palettes, the brand kit or the custom picker of the COLORS screen, which
 * gets this activity's extras ("item" is the current colour). The colour is returned as "item".
 */
class ColorPickerActivity : ContainerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("text") ?: getString(R.string.colors)

        if (savedInstanceState == null)
            replaceScreen(Screen.COLORS.create().apply { arguments = Bundle(intent.extras ?: Bundle()) })
    }
}
