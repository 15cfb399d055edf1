/*
 * Wraps a call to loadProject with passedInUrl so the call can be scheduled later.
 */
package com.dorderio.app.activity.main

class LoadProjectAction(private val activity: DesignEditorActivity, private val passedInUrl: String) : () -> Unit {
    override fun invoke() {
        val a = activity
        a.loadProject(passedInUrl)
    }
}
