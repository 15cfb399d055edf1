/*
 * Handles a file the editor passes on: it reads "url", names the file after the last '/', and
 * starts a download notification when downloadFileWithDefaults returns non-null, or a failure
 * notification otherwise. Null parameters do nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.utilities.downloadFileWithDefaults
import kotlin.jvm.internal.Lambda
import app.core.logInfo
import org.json.JSONArray
import org.json.JSONObject

internal class EditorFileCatchListener(private val activity: DesignEditorActivity) :
    Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(callbackParameters: JSONObject?, array: JSONArray?, text: String?) {
        if (callbackParameters != null) {
            val url = callbackParameters.getString("url")
            // A url with no '/' yields the whole url as the name, while a trailing '/' yields an
            // empty name.
            val fileName = url.substringAfterLast('/')

            logInfo("Editor: File caught in catch file: $url")

            if (activity.downloadFileWithDefaults(url) != null)
                FileNotificationService.startDownload(url, fileName)
            else
                FileNotificationService.failDownload(url, fileName, url)
        }
    }
}
