/*
 * Runs when the web editor reports it has loaded. It removes the launch extras from the intent and
 * clears pending state. When there is neither a response nor a projectId it loads restrictions;
 * otherwise it records the project id, then either finishes loading with the cached project or
 * refetches it. In both cases it then sets the editor's workarea color from a resource and fetches
 * the current page.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.utilities.userPreferences
import com.dorderio.invitations.R
import app.util.evaluateJs
import kotlin.jvm.internal.Lambda
import app.core.logError
import app.core.logThrowable
import app.core.logVerbose
import org.json.JSONArray
import org.json.JSONObject
import app.display.getViewColor
import app.display.removePreference
import app.display.toHexString

internal class EditorLoadedListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {

    override fun invoke(response: JSONObject?, parts: JSONArray?, callback: String?) {
        activity.run {
            intent.removeExtra("argUrlString")
            intent.removeExtra("argPreviewBlankSize")
            intent.removeExtra("argPreviewUrl")
            intent.removeExtra("argEditorParams")
            // A failure while clearing pending state is only logged and does not stop the load.
            try {
                clearPendingState()
            } catch (t: Throwable) {
                logThrowable(6, t)
            }

            if (response == null && projectId == null) {
                loadRestrictions()
            } else {
                val activity = this@EditorLoadedListener.activity

                // The response's book_id wins, and getString throws if that key is absent. With no
                // response, the branch condition guarantees projectId is non-null here.
                projectId = response?.getString("book_id") ?: projectId!!
                // Locks on networkCallback when set, otherwise on the activity, while setting
                // elementSelected and dismissing the lost-connection snackbar held in that
                // reference; a failing dismiss is logged.
                with(networkCallback ?: activity) {
                    synchronized(this) {
                        elementSelected = true
                        try {
                            lostConnectionSnackbar?.get()?.dismiss()
                        } catch (t: Throwable) {
                            logThrowable(6, t)
                        }
                    }
                }

                logVerbose("EDITOR_LOADED with projectId: ${projectId!!}")

                userPreferences.removePreference("userPrefsKeyProjectCreatedWithoutOpening_${projectId!!}")

                // A cached project whose encodedId differs from the loaded id is logged and
                // dropped, so the refetch below loads the matching project.
                project?.let {
                    if (it.encodedId != projectId) {
                        logError(Exception("Loaded different project ID, was ${it.encodedId}, replaced by $projectId"))
                        project = null
                    }
                }

                if (project != null) {
                    activity.editorLoaded()
                    panelFragment?.refresh()
                } else {
                    refetchProject(false, EditorLoadedAction(activity))
                }
            }

            (findCachedViewById(R.id.webView) as WebView?)?.run {
                evaluateJs(
                        "AppBridge.editor.call(" +
                                "'set_workarea_background_color', " +
                                "{color: '${getViewColor(R.color.editor_background).toHexString()}'}" +
                                ")"
                )
            }

            fetchCurrentPage()
        }
    }

}
