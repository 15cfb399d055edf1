/*
 * Adapts a callback that takes a Project so it can be passed where a Campaign callback is
 * expected.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import kotlin.jvm.internal.Lambda
import app.model.Campaign

/** Part of [Projects.withPdfPages]. */
internal class CampaignAsProjectAction(private val action: (Project) -> Unit) : Lambda<Unit>(1), (Campaign) -> Unit {
    override fun invoke(it: Campaign) {
        // Throws ClassCastException for any Campaign that is not a Project.
        action(it as Project)
    }
}
