package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * Gson type token of the user's notifications: their type ("doc" for a document), the processing
 * status and the document's url.
 */
class NotificationListType : TypeToken<List<NotificationListType.Item>>() {
    class Item(
        @SerializedName("type") val type: String? = null,
        @SerializedName("status") val status: String? = null,
        @SerializedName("url") val url: String? = null
    )
}
