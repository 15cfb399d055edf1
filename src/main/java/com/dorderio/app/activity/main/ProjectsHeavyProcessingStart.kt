/*
 * Start callback for heavy processing before editing. It sets the flag it shares with the result
 * callback, shows a progress dialog and lets a dismissal cancel the request.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import okhttp3.Call

/** Part of [Projects.cellEditPress]. */
internal class ProjectsHeavyProcessingStart(private val heavyProcessing: Ref.BooleanRef, private val projects: Projects) : Lambda<Unit>(1), (Call?) -> Unit {
    override fun invoke(call: Call?) {
        heavyProcessing.element = true
        // A non-null call means a download, so the dialog says downloading. With a null call it
        // says processing, and the dismiss listener has nothing to cancel.
        projects.showProgressDialog(R.string.this_may_take_a_while, if (call != null) R.string.downloading_file else R.string.processing)
        // Dismissing the progress dialog while still processing cancels the request
        projects.dialog?.setOnDismissListener { if (heavyProcessing.element) call?.cancel() }
    }
}
