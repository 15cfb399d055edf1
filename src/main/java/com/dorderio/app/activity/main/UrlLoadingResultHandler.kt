/*
 * Handles the sign-in outcome before a URL is loaded. On success it calls savePage(true), sets
 * hasRetriedSignIn and schedules loadProject through LoadProjectAction. On failure it shows a
 * request error and destroys the editor.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.base.runAfterDelay

class UrlLoadingResultHandler(private val activity: DesignEditorActivity, private val passedInUrl: String) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            val a = activity
            a.savePage(true)
            a.hasRetriedSignIn = true
            runAfterDelay { LoadProjectAction(a, passedInUrl)() }
        } else {
            val a = activity
            a.showRequestError()
            a.destroyEditor()
        }
    }
}
