/*
 * Retry action for the printing-error snackbar: it asks the activity, through performActionOnSave,
 * to perform PRINT on save.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class PrintingErrorRetryAction(private val activity: DesignEditorActivity) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        activity.performActionOnSave(DesignEditorActivity.ActionOnSave.PRINT)
    }
}
