/*
 * Picks where a project enters UserProjects' items. A VideoProject goes at 1 or 0, depending on
 * whether the first item satisfies containsItem. Other projects go before the first Project that
 * does not satisfy containsItem, skipping raw PDFs unless rawPdf is set. A result of -1 becomes
 * items.size, which appends the project.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.dorderio.app.model.VideoProject
import app.model.Campaign

class UserProjectsFirstPositionFinder(
    private val project: Campaign,
    private val projects: UserProjects,
    private val rawPdf: Boolean
) : () -> Int {
    override fun invoke() = when {
        project is VideoProject -> if ((projects.items.firstOrNull())?.let { projects.containsItem(it) } == true) 1 else 0
        rawPdf -> projects.items.indexOfFirst { !projects.containsItem(it) && it is Project }
        else -> projects.items.indexOfFirst { !projects.containsItem(it) && it is Project && !it.isRawPdf }
    }.takeIf { it > -1 } ?: projects.items.size
}
