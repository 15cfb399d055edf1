/*
 * Completion callback for a project download that clears progress and then refreshes the
 * activity's project caches.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectCaches

internal class DownloadProjectCallback(private val options: ExportOptions) : (Project?) -> Unit {
    override fun invoke(result: Project?) {
        // This runs before the null check, so a null result still resets progress; only a non-null
        // project reaches updateProjectCaches.
        options.setProgressVisibility(8)

        result?.let {
            options.activity.updateProjectCaches(it)
        }
    }
}
