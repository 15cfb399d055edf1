/*
 * Runs when the user chooses cancel in the upload prompt. It sets the shared cancelled flag, posts
 * an upload-cancel event and deletes each remaining background element. If any remain, it selects
 * the first one in the editor web view. It then clears the list, refreshes the editor and toolbar,
 * and calls onCancel last.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.webkit.WebView
import app.util.BridgeUtils
import com.dorderio.app.model.Event
import com.dorderio.invitations.R
import app.core.AppLogger
import kotlin.jvm.internal.Ref

class CancelUploadConfirmHandler(private val cancelled: Ref.BooleanRef, private val activity: DesignEditorActivity, private val deletingIds: Array<String>, private val onCancel: () -> Unit) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        val a = activity
        cancelled.element = true

        AppLogger.logInfo("${a.backgroundIds.joinToString()}: Cancel or wait? Chose cancel")

        Event("cmdPhotoUploadCancel").post(0L)

        // Ids in deletingIds are removed first, so they are neither deleted nor selected below.
        a.backgroundIds.removeAll(deletingIds)

        // The first id is captured before the list is cleared at the end. Null means nothing
        // remained, so isDirty stays unchanged.
        val id = a.backgroundIds.firstOrNull()
        if (id != null)
            a.isDirty = true

        a.backgroundIds.forEach { a.deleteElement(it) }

        if (id != null) {
            val wv: WebView? = a.findViewById(R.id.webView)
            if (wv != null)
                BridgeUtils.callEditor(wv, "select", id)
        }

        a.backgroundIds.clear()
        a.refreshEditor()
        a.updateToolbarButtons()
        onCancel()
    }
}
