/*
 * Delivers the outcome of item processing to UserProjects. It holds the fragment strongly and does
 * not check it first. When heavyProcessing is set, the dismiss listener is cleared before
 * dismissing the dialog. A project is then inserted and opened. An IOException reports a missing
 * file, another throwable reports an unprocessable request, and having neither reports
 * cancellation.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import java.io.IOException
import kotlin.jvm.internal.Ref

class UserProjectsSetItemsResult(
    private val heavyProcessing: Ref.BooleanRef,
    private val projects: UserProjects
) : (VideoProject?, Throwable?) -> Unit {
    override fun invoke(project: VideoProject?, exception: Throwable?) {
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
