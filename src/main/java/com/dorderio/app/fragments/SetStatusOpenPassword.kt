/*
 * Opens PdfPasswordActivity for the status uri, passing the ordinal of the status's action as
 * index; the action must be set.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.activity.PdfPasswordActivity
import app.model.FileUploadEvent
import org.jetbrains.anko.startActivity

internal class SetStatusOpenPassword(
    private val status: FileUploadEvent
) : (Activity) -> Unit {
    override fun invoke(p1: Activity) {
        val activity = p1
        activity.startActivity<PdfPasswordActivity>(
            "item" to status.uri,
            "index" to status.action!!.ordinal
        )
    }
}
