/*
 * Maps a JSON object to an (id, externalId) pair, returning null unless both keys yield a string.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.stringOrNull
import org.json.JSONObject

object PendingLicenseIdMapper : Function1<JSONObject, Pair<String, String>?> {
  override fun invoke(p1: JSONObject) =
      p1.stringOrNull("id")?.let { skuOrFontId ->
        p1.stringOrNull("externalId")?.let { externalId ->
          skuOrFontId to externalId
        }
      }
}
