/*
 * Marks an edited page processed after saving and dismisses the progress indicator unless the
 * launching intent has argPrintRepairProject set to true.
 */
package com.dorderio.app.activity.main

class PageSavedPrintRepairCallback(
    private val wasEdited: Boolean,
    private val owner: DesignEditorActivity
) : (() -> Unit) {
    override fun invoke() {
        if (wasEdited)
            owner.markPageProcessed()

        if (owner.intent.getBooleanExtra("argPrintRepairProject", false).not())
            owner.dismissProgress2()
    }
}
