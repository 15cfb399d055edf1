/*
 * Runs when media processing starts. It sets heavyProcessing so the result handler knows a dialog
 * is showing. It shows progress that says downloading when a Call exists and processing otherwise,
 * and gives the flag and call to the dismiss listener.
 */
package com.dorderio.app.fragments

import com.dorderio.invitations.R
import kotlin.jvm.internal.Ref
import okhttp3.Call
import app.ui2.CancelCallOnDismissListener

class UserProjectsMediaSelectedProgress(
    private val heavyProcessing: Ref.BooleanRef,
    private val projects: UserProjects
) : (Call?) -> Unit {
    override fun invoke(call: Call?) {
        heavyProcessing.element = true
        projects.showProgressDialog(
            R.string.this_may_take_a_while,
            if (call != null) R.string.downloading_file else R.string.processing
        )
        projects.progressDialog?.setOnDismissListener(CancelCallOnDismissListener(heavyProcessing, call))
    }
}
