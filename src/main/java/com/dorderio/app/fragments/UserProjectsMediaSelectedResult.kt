/*
 * Delivers the outcome of media processing to UserProjects, which is held weakly, so a collected
 * fragment is skipped. It clears the dialog's dismiss listener before dismissing, so dismissing
 * here does not trigger that listener. A project is inserted and opened. An IOException reports a
 * missing file, another throwable reports an unprocessable request, and having neither reports
 * cancellation.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class UserProjectsMediaSelectedResult(
    private val fragmentRef: WeakReference<UserProjects>,
    private val heavyProcessing: Ref.BooleanRef
) : (VideoProject?, Throwable?) -> Unit {
    override fun invoke(project: VideoProject?, exception: Throwable?) {
        val projects = fragmentRef.get() ?: return

        if (heavyProcessing.element) {
            projects.progressDialog?.setOnDismissListener(null)
            projects.dismissProgress()
        }

        projects.setProgressVisibility(View.GONE)

        when {
            project != null -> {
                projects.updateOrInsertProject(project, true)
                projects.open(project)
            }
            exception is IOException -> {
                projects.showFragmentToast(R.string.the_selected_file_seems_to_be_missing)
            }
            exception != null -> projects.activity.toastCantProcessRequest()
            else -> projects.showFragmentToast(R.string.request_cancelled)
        }
    }
}
