/*
 * Converts marketplace items to and from JSON with Gson through a single shared instance.
 */
package com.dorderio.app.model;

import app.core.AppLogger;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

// Reads and writes licenseable items as Media or EditorElement, whichever fits
public final class LicenseableDeserialization implements JsonSerializer<MarketplaceItem>, JsonDeserializer<MarketplaceItem> {
    public static final LicenseableDeserialization INSTANCE = new LicenseableDeserialization();

    private LicenseableDeserialization() {}

    @Override // com.google.gson.JsonDeserializer
    public MarketplaceItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Null JSON, a JSON null, or a missing context gives null without logging.
        if (json == null || json.isJsonNull() || context == null) {
            return null;
        }

        try {
            // Gson ignores unknown fields, so any JSON that Gson can map to Media comes back as
            // Media. EditorElement is tried only when this throws.
            return (MarketplaceItem) context.deserialize(json, Media.class);
        } catch (Throwable e) {
            AppLogger.logVerbose(e);
        }

        try {
            return (MarketplaceItem) context.deserialize(json, EditorElement.class);
        } catch (Throwable e) {
            AppLogger.logWarning(e);
        }

        // Both attempts failed, and each failure has been logged: the Media one at verbose level,
        // the EditorElement one as a warning.
        return null;
    }

    @Override // com.google.gson.JsonSerializer
    public JsonElement serialize(MarketplaceItem src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement result;

        // Serializes by runtime class, checking Media first, then EditorElement, then the declared
        // type. A null item or null context ends up as JsonNull.
        if (src instanceof Media)
            result = context != null ? context.serialize(src, Media.class) : null;
        else if (src instanceof EditorElement)
            result = context != null ? context.serialize(src, EditorElement.class) : null;
        else if (src != null)
            result = context != null ? context.serialize(src, typeOfSrc) : null;
        else
            result = null;

        if (result == null) {
            result = JsonNull.INSTANCE;
        }

        return result;
    }
}
