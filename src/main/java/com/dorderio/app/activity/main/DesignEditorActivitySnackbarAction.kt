/*
 * Snackbar action that reloads the editor only when no element is selected. It destroys the web
 * view, resumes timers and loads the editor, using the launch URL only when there is no project
 * id.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import kotlin.jvm.internal.Lambda
import com.dorderio.invitations.R

internal class DesignEditorActivitySnackbarAction(
    private val activity: DesignEditorActivity
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        if (!activity.elementSelected) {
            activity.destroyWebView()
            activity.findViewById<WebView>(R.id.webView)?.resumeTimers()
            activity.loadEditor(if (activity.projectId == null) activity.intent.getStringExtra("argUrlString") else null)
        }
    }
}
