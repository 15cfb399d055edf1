package com.dorderio.app.model

import android.graphics.Rect
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Reads and writes a Rect as {"left", "top", "right", "bottom"}. An array of the four values is
 * read too; JSON null gives null.
 */
object RectDeserialization : JsonSerializer<Rect>, JsonDeserializer<Rect> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Rect? {
        if (json == null || json.isJsonNull) return null
        if (json.isJsonArray) json.asJsonArray.let { return Rect(it[0].asInt, it[1].asInt, it[2].asInt, it[3].asInt) }
        val jo = json.asJsonObject
        return Rect(jo.intOf("left"), jo.intOf("top"), jo.intOf("right"), jo.intOf("bottom"))
    }

    override fun serialize(src: Rect?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        src ?: return JsonNull.INSTANCE
        return JsonObject().apply {
            addProperty("left", src.left)
            addProperty("top", src.top)
            addProperty("right", src.right)
            addProperty("bottom", src.bottom)
        }
    }

    private fun JsonObject.intOf(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asInt ?: 0
}
