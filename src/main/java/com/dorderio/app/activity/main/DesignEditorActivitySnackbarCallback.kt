/*
 * On dismissal, clears the activity's lost-connection snackbar reference and unregisters this
 * callback from the dismissed snackbar, if there is one.
 */
package com.dorderio.app.activity.main

import com.google.android.material.snackbar.Snackbar

class DesignEditorActivitySnackbarCallback(
    private val activity: DesignEditorActivity
) : Snackbar.Callback() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        activity.lostConnectionSnackbar = null
        transientBottomBar?.removeCallback(this)
    }
}
