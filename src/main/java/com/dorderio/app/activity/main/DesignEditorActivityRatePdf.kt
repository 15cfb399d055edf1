/*
 * Positive button of the rate prompt. If a project id is set, it marks that project as rated in
 * preferences, and then it asks for an app review.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.requestReview
import app.display.putBoolean2

internal class DesignEditorActivityRatePdf(private val activity: DesignEditorActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        activity.projectId?.also {
            putBoolean2(getPrefs(), "prefsKeyProjectWasRated_$it", true)
        }

        requestReview(activity)
    }
}
