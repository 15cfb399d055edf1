/*
 * Shows the activity's progress dialog, labelled downloading_file when a call is given and
 * processing when it is null. The dialog's dismissal is then tied to
 * CancelCallOrLogOutDismissListener with that call.
 */
package com.dorderio.app.activity.main

import app.ui.CancelCallOrLogOutDismissListener
import com.dorderio.invitations.R
import okhttp3.Call

class ShowDownloadProgress(private val activity: DesignEditorActivity) : (Call?) -> Unit {
    override fun invoke(call: Call?) {
        activity.showProgress(
            R.string.this_may_take_a_while,
            if (call != null) R.string.downloading_file else R.string.processing
        )

        // If progressDialog is still null after showProgress, no dismiss listener is attached.
        activity.progressDialog?.setOnDismissListener(CancelCallOrLogOutDismissListener(call, 0))
    }
}
