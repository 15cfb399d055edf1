/*
 * Turns one album JSON object into a FacebookAlbum, or null when cover_photo is absent; id, name
 * and cover_photo.picture must exist or getString throws.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.FacebookAlbum
import org.json.JSONObject

internal object FacebookAlbumFromJson : (JSONObject) -> FacebookAlbum? {
    override fun invoke(json: JSONObject) =
        if (json.has("cover_photo"))
            FacebookAlbum(
                json.getString("id"),
                json.getString("name"),
                json.getJSONObject("cover_photo").getString("picture")
            )
        else
            null
}
