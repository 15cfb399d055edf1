/*
 * Handles a loaded project for a post being edited: it hides loading and opens
 * SchedulePostActivity with the project, post, date and duplicate flag. A null project shows a
 * request error instead. When the post's design is no longer among the project's pages, a toast
 * says so; the editor still opens for editing, but not when duplicating.
 */
package com.dorderio.app.fragments

import android.content.Intent
import android.view.View
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Project
import app.model.ScheduledPost
import com.dorderio.app.model.updateProjectCachesWithDefaults
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import java.util.Date

internal final class EditPostCallback(val schedule: Schedule, val post: ScheduledPost, val date: Date?, val duplicate: Boolean) : (Project?) -> Unit {
    override fun invoke(project: Project?) {
        schedule.setLoadingVisibility(View.GONE)

        // Caches are updated before the page check, so they hold the loaded project even when the
        // design is missing.
        project?.let { schedule.activity.updateProjectCachesWithDefaults(it) }

        if (project == null)
            schedule.showRequestError()
        else if (project.pages.any { it.id == post.designId })
            schedule.startActivity(schedule.activity?.let {
                Intent(it, SchedulePostActivity::class.java)
                    .putExtra("argProject", project.toJsonString())
                    .putExtra("item", post.toJsonString())
                    .putExtra("DATE", date)
                    .putExtra("DUPLICATING", duplicate)
            })
        else {
            schedule.showFragmentToast(R.string.this_design_does_not_exist_anymore)

            if (!duplicate) {
                schedule.startActivity(schedule.activity?.let {
                    Intent(it, SchedulePostActivity::class.java)
                        .putExtra("argProject", project.toJsonString())
                        .putExtra("item", post.toJsonString())
                        .putExtra("DATE", date)
                        .putExtra("DUPLICATING", duplicate)
                })
            }
        }
    }
}
