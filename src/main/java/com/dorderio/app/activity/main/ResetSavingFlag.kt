/*
 * Clears the owner's isSavingPage flag, marking the page save finished.
 */
package com.dorderio.app.activity.main

class ResetSavingFlag(private val owner: DesignEditorActivity) : (() -> Unit) {
    override fun invoke() {
        owner.isSavingPage = false
    }
}
