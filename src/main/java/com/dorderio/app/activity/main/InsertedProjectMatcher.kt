/*
 * Predicate that matches any Campaign equal to the captured Project, so equality follows how those
 * classes define equals.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import kotlin.jvm.internal.Lambda
import app.model.Campaign

/** Part of [Projects.insertProjects]. */
internal class InsertedProjectMatcher(private val project: Project) : Lambda<Boolean>(1), (Campaign) -> Boolean {
    override fun invoke(it: Campaign) = it == project
}
