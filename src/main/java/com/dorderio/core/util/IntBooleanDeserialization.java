/*
 * Gson adapter that turns a JSON value into Boolean, accepting either the words true and false or
 * a number.
 */
package com.dorderio.core.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import app.core.AppLogger;

import java.lang.reflect.Type;

import kotlin.text.StringsKt;

public final class IntBooleanDeserialization implements JsonDeserializer<Boolean> {
    public static final IntBooleanDeserialization INSTANCE = new IntBooleanDeserialization();

    private IntBooleanDeserialization() {
    }

    /**
     * Matches "true" and "false" in any case. Any other value is read as an int, where a value
     * above 0 is true, so "1" gives true while "0" and "-3" give false. Values that cannot be read
     * either way are logged and give null.
     */
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Boolean boolDeserialize = null;
        if (json != null) {
            try {
                String string = json.getAsString();
                String lowerCaseUs = HelpersKt.toLowerCaseUs(string);
                if (StringsKt.equals(lowerCaseUs, "true", true)) {
                    boolDeserialize = true;
                } else if (StringsKt.equals(lowerCaseUs, "false", true)) {
                    boolDeserialize = false;
                } else {
                    try {
                        return json.getAsInt() > 0;
                    } catch (Throwable e) {
                        AppLogger.logWarning(e);
                    }
                }
            } catch (Throwable e) {
                AppLogger.logWarning(e);
            }
        }
        return boolDeserialize;
    }
}
