/*
 * Parses a string received from a WebView into a JSONObject and passes it to action. If parsing
 * throws, it logs the raw string and param1, then calls action with null.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject
import app.core.AppLogger

class DesignGetAsJsonCallback(private val action: (JSONObject?) -> Unit,
                              private val param1: String) : (String) -> Unit {
    override fun invoke(jsonString: String) {
        AppLogger.logVerbose("WebView got data: $jsonString")
        try {
            val ret = JSONObject(jsonString)
            action(ret)
        } catch (e: Throwable) {
            AppLogger.logError(Exception("designGet - " + "Failed to create json from string: $jsonString, param: $param1", e))
            action(null)
        }
    }
}
