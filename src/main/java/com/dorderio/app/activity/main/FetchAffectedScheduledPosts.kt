/*
 * Looks up scheduled posts that may use the edited designs and passes them, as a set, to
 * CheckAffectedScheduledPosts. EditorCloseListener runs it after refetching the project. Without
 * any app access, or with no edited designs, it unloads the page instead.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.fetchScheduledPosts
import com.dorderio.app.utilities.hasAnyAppAccess
import kotlin.jvm.internal.Lambda

internal class FetchAffectedScheduledPosts(private val activity: DesignEditorActivity) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        if (hasAnyAppAccess() && activity.editedDesignIds.isNotEmpty()) {
            activity.fetchScheduledPosts(
                    true,
                    arrayOf(
                            if (activity.editedDesignIds.size == 1)
                                "design_id=" + activity.editedDesignIds.first()
                            else
                                "project_id=" + activity.projectId
                    ),
                    { CheckAffectedScheduledPosts(activity)(it?.toSet()) }
            )
        } else {
            activity.unloadPage()
        }
    }
}
