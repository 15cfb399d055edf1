/*
 * Sign-in outcome handler. On success it reruns the editor function with the stored action and
 * parameter, and on failure it passes DesignEditorActivitySafeEditorToast to eatAllToasts.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.eatAllToasts

internal class DesignEditorActivitySafeEditorResult(
        private val activity: DesignEditorActivity,
        private val param: String,
        private val action: String
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            DesignEditorActivity.callEditorFunction(param, activity, action)
        } else {
            activity.eatAllToasts(DesignEditorActivitySafeEditorToast(activity))
        }
    }
}
