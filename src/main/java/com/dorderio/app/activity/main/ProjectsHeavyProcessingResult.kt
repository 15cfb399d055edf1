/*
 * Completion callback for preparing a video part before editing. It closes the heavy-processing
 * dialog if one was shown and hides progress. It then either opens the project at the prepared
 * part or shows a toast that matches the failure.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import java.io.IOException
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import app.model.Campaign

/** Part of [Projects.cellEditPress]. */
internal class ProjectsHeavyProcessingResult(private val heavyProcessing: Ref.BooleanRef, private val projects: Projects, private val project: Campaign) : Lambda<Unit>(2), (VideoPart?, Throwable?) -> Unit {
    override fun invoke(part: VideoPart?, e: Throwable?) {
        // The dismiss listener is cleared first, so closing the dialog here does not cancel the
        // finished request through that listener.
        if (heavyProcessing.element) {
            projects.dialog?.setOnDismissListener(null)
            projects.dismissHeavyProcessing()
        }

        projects.setProgressVisibility(View.GONE)

        // A part opens the editor, an IOException means a missing file, any other error gives a
        // generic toast, and neither part nor error means the request was cancelled.
        if (part != null)
            projects.findViewHolderFor(project)?.let {
                projects.openProject(project as VideoProject, it.itemView) {
                    // The editor starts on the part's index in the project's parts, and indexOf
                    // gives -1 if the part is not in that list. Nothing opens if no view holder is
                    // found.
                    putExtra("argPart", (project as VideoProject).parts.indexOf(part))
                }
            }
        else if (e is IOException)
            projects.showFragmentToast(R.string.the_selected_file_seems_to_be_missing)
        else if (e != null)
            projects.activity.toastCantProcessRequest()
        else
            projects.showFragmentToast(R.string.request_cancelled)
    }
}
