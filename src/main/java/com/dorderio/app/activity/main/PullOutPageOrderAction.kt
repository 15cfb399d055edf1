/*
 * Opens the page order pull-out for the editor's project, with the current page, preview and
 * restriction data, and the restricted template when there is one, then posts an event to lock
 * nested scrolling. Callers use the single shared instance in the companion.
 */
package com.dorderio.app.activity.main

import app.core.setArguments
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.core.util.toJsonString
import app.core.ensureArguments

internal class PullOutPageOrderAction : (DesignEditorActivity) -> Unit {
    companion object {
        val instance = PullOutPageOrderAction()
    }

    override fun invoke(activity: DesignEditorActivity) {
        // Holds the whole project despite its name; a null project makes the !! throw.
        val page = activity.project!!

        LoadAndShowInPulloutPicker(true, Screen.PULL_OUT_PAGE_ORDER.create().apply {
            setArguments(
                    "argProject" to page.toJsonString(),
                    "argEditorCurrentPage" to activity.currentPage,
                    "argPreviewUrl" to activity.pendingSelectionTitle,
                    "argRestrictions" to activity.elementDict.toString()
            )

            if (activity.restrictedTemplate != null)
                // ensureArguments returns the bundle filled above, and the template is added only
                // when it is non-null.
                ensureArguments().putString("argRestrictedTemplate", activity.restrictedTemplate!!.toJsonString())
        }, null).invoke(activity)

        // The lock event is posted only after the picker call returns.
        Event("cmdToggleNestedScrollingLock", flag = true).post(200)
    }
}
