/*
 * Adds a reason field with the value android_error to the given JSON object.
 */
package com.dorderio.app.fragments

import org.json.JSONObject

internal object SetStatusReportError : (JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
        p1.put("reason", "android_error")
    }
}
