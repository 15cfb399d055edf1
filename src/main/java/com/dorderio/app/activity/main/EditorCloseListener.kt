/*
 * On editor close, shows the loading indicator unless isRateExperienceShown is set, then refetches
 * the project and hands FetchAffectedScheduledPosts in as the step to run afterwards.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class EditorCloseListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, parts: JSONArray?, callback: String?) {
        if (!activity.isRateExperienceShown)
            activity.showProgress(R.string.loading)

        activity.refetchProject(true, FetchAffectedScheduledPosts(activity))
    }
}
