/*
 * Records one image's verdict in the shared map, keyed by id; getString and getBoolean throw
 * JSONException when either field is missing.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

internal class ImageQualityResultParser(val acceptableSvgIds: MutableMap<String, Boolean>) : Function1<JSONObject, Unit> {
  override fun invoke(json: JSONObject) {
    val id = json.getString("id")
    val isAcceptable = json.getBoolean("isAcceptable")
    acceptableSvgIds[id] = isAcceptable
  }
}
