/*
 * Predicate that returns true for a Campaign equal to the captured one, compared with equals.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import app.model.Campaign

/** Part of [Projects.deleteProject]. */
internal class DeletedProjectMatcher(private val project: Campaign) : Lambda<Boolean>(1), (Campaign) -> Boolean {
    override fun invoke(it: Campaign) = it == project
}
