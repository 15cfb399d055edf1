/*
 * When a page save starts, locks history, stores describeNetwork's result in pendingSelectJs,
 * dismisses any open dialog, applies and refreshes the activity state, and sends the save command
 * only if the activity is not running.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.dismissSafely
import kotlin.jvm.internal.Lambda
import app.core.describeNetwork
import org.json.JSONArray
import org.json.JSONObject

internal class PageSaveStartListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, parts: JSONArray?, callback: String?) {
        activity.historyLocked = true
        activity.pendingSelectJs = activity.describeNetwork()
        activity.activeDialog?.dismissSafely()

        activity.applyToCurrentPage(false)
        activity.refreshState()

        if (!activity.isRunning)
            activity.sendSaveCommand()
    }
}
