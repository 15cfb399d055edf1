/*
 * Shows a toast built from two localized strings, the failure message and the try-again message,
 * placed on separate lines.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.iToast
import com.dorderio.invitations.R
import app.display.ResourceHelper

internal class DesignEditorActivitySafeEditorToast(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        iToast(activity, "${ResourceHelper.getString(R.string.terrible_failure)}\n${ResourceHelper.getString(R.string.please_try_again_soon)}")
    }
}
