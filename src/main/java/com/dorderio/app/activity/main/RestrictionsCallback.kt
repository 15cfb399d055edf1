/*
 * Parses the restrictions string into a JSONObject for callback. A parse failure propagates as
 * JSONException.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

class RestrictionsCallback(private val callback: (JSONObject) -> Unit) : (String) -> Unit {
    override fun invoke(restrictions: String) {
        callback(JSONObject(restrictions))
    }
}
