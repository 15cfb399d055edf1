/*
 * Starts SchedulePostActivity for a result with request code 6003. The extras are the project
 * serialized to JSON, the page index, and the fragment's scheduleDateTime. The intent is built
 * only when the fragment has an activity.
 */
package com.dorderio.app.fragments

import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Project
import com.dorderio.core.util.toJsonString
import org.jetbrains.anko.internals.AnkoInternals

class UserProjectsScheduleLauncher(
    private val projects: UserProjects,
    private val project: Project,
    private val page: Int
) : () -> Unit {
    override fun invoke() {
        val pairs = arrayOf<Pair<String, Any?>>(
            "argProject" to project.toJsonString(),
            "index" to page,
            "DATE" to projects.scheduleDateTime
        )
        projects.startActivityForResult(
            projects.activity?.let {
                AnkoInternals.createIntent(it, SchedulePostActivity::class.java, *pairs)
            },
            6003
        )
    }
}
