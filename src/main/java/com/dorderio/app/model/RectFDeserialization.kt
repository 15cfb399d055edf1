package com.dorderio.app.model

import android.graphics.RectF
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Reads and writes a RectF as {"left", "top", "right", "bottom"}. An array of the four values is
 * read too; JSON null gives null.
 */
object RectFDeserialization : JsonSerializer<RectF>, JsonDeserializer<RectF> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): RectF? {
        if (json == null || json.isJsonNull) return null
        if (json.isJsonArray) json.asJsonArray.let { return RectF(it[0].asFloat, it[1].asFloat, it[2].asFloat, it[3].asFloat) }
        val jo = json.asJsonObject
        return RectF(jo.floatOf("left"), jo.floatOf("top"), jo.floatOf("right"), jo.floatOf("bottom"))
    }

    override fun serialize(src: RectF?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        src ?: return JsonNull.INSTANCE
        return JsonObject().apply {
            addProperty("left", src.left)
            addProperty("top", src.top)
            addProperty("right", src.right)
            addProperty("bottom", src.bottom)
        }
    }

    private fun JsonObject.floatOf(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asFloat ?: 0f
}
