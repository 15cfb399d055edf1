/*
 * Sends the user to a redirect target with an id and action, always marking the call as coming
 * from the editor.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.RedirectTarget

internal class HandleRedirect(private val target: RedirectTarget, private val activity: DesignEditorActivity, private val id: String, private val action: String) : Function0<Unit> {
    override fun invoke() {
        target.redirect(activity, id, action, fromEditor = true)
    }
}
