/*
 * Turns a versions response into cached endpoint strings and reports whether anything came back
 * and whether the stored cache differs. Each entry is merged into Cache.versionedEndpoints, which
 * is then saved to preferences under a per-environment key.
 */
package com.dorderio.app.utilities

import app.display.getDefaultPreferences
import app.display.gson
import app.display.put
import app.display.PreferencesKt.removePreference
import com.dorderio.app.model.Cache
import app.network.NetworkResult
import org.json.JSONObject
import app.core.logException

class ApiVersionsCallback(private val callback: (available: Boolean, changed: Boolean) -> Unit, private val originalVersionedEndpointsCache: String) : (NetworkResult<JSONObject>) -> Unit {

    override fun invoke(response: NetworkResult<JSONObject>) {
        val json = response.result

        var changed = false

        if (json != null) {
            // The old per-environment entry is removed before the new one is written, so a missing
            // response leaves it untouched.
            removePreference(getDefaultPreferences(), "prefsKeyVersionedEndpointsCacheFor_${Cache.getEnvironmentSuffix()}")

            json.keys().forEach {
                // Entries are merged into the existing map without clearing it, for example
                // {"a":{"key":"x","version":3}} stores "a" as "x?3".
                Cache.versionedEndpoints[it] = json.getJSONObject(it).run { "${getString("key")}?${getInt("version")}" }
            }

            try {
                val newValue = gson.toJson(Cache.versionedEndpoints)
                // The serialized map is compared with the string passed in at construction, so a
                // failure here leaves changed false.
                changed = newValue != originalVersionedEndpointsCache
                getDefaultPreferences().put("prefsKeyVersionedEndpointsCacheFor_${Cache.getEnvironmentSuffix()}", newValue)
            } catch (e: Throwable) {
                logException(6, e)
            }
        }

        callback(json != null, changed)
    }
}
