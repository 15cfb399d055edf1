package com.dorderio.app.fragments.create

import com.dorderio.app.utilities.handleGraphError
import com.facebook.GraphRequest
import com.facebook.GraphResponse

/**
 * Takes the reply of the "me/albums" request of [picker]: the albums that have a cover become its
 * list. A failed request only ends the loading state.
 */
internal class Callback(private val picker: FacebookAlbumPicker) : GraphRequest.Callback {
    override fun onCompleted(response: GraphResponse) {
        if (!handleGraphError(response, picker.activity)) {
            val data = response.jsonObject?.optJSONArray("data")
            if (data != null) {
                picker.albums = (0 until data.length()).mapNotNull { FacebookAlbumFromJson(data.getJSONObject(it)) }
                picker.setCachedItems(picker.albums)
            }
        }
        picker.clearLoading()
    }
}
