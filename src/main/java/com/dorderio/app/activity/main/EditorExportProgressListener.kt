/*
 * Updates the export progress notification for the action at the head of pendingActions2, using
 * the progress value sent by the editor.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.NotificationService
import com.dorderio.core.util.toPercent
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject
import org.jetbrains.anko.notificationManager

internal class EditorExportProgressListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, parts: JSONArray?, callback: String?) {
        val progress = response?.optDouble("progress", 0.0) ?: 0.0
        val action = activity.pendingActions2.peek()

        // Zero or missing progress, or an empty queue, does nothing. A progress of 0.42 becomes
        // 42.0, is passed through toPercent and is shown on a bar whose maximum is 100.
        if (progress > 0 && action != null) {
            val notificationId = NotificationService.notificationId(action.toString())

            activity.notificationBuilder?.setProgress(100, (progress * 100).toPercent(), false)
            activity.notificationManager.notify(notificationId, activity.notificationBuilder?.build() ?: return)
        }
    }
}
