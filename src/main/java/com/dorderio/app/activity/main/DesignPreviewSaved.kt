/*
 * Adapts a no-argument callback to an activity-receiving callback, ignoring the activity.
 */
package com.dorderio.app.activity.main

internal class DesignPreviewSaved(private val andDo: () -> Unit) : Function1<DesignEditorActivity, Unit> {
    override fun invoke(activity: DesignEditorActivity) {
        andDo()
    }
}
