/*
 * Negative button of the rate prompt. Like the rate button, it marks the project as rated, so
 * either choice records it, and then it shares an app invite for App.THIS.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.shareAppInvite
import app.display.putBoolean2
import okhttp3.OkHttpClient

internal class DesignEditorActivityShareInvite(private val activity: DesignEditorActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        activity.projectId?.also {
            putBoolean2(getPrefs(), "prefsKeyProjectWasRated_$it", true)
        }

        val client: OkHttpClient = httpClient
        shareAppInvite(activity, App.THIS)
    }
}
