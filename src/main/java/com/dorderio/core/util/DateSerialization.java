/*
 * Gson adapter that writes and reads Date as text in the "yyyy-MM-dd HH:mm:ss" pattern in UTC
 * through one shared SimpleDateFormat.
 */
package com.dorderio.core.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import app.core.AppLogger;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateSerialization implements JsonSerializer<Date>, JsonDeserializer<Date> {
    public static final DateSerialization INSTANCE = new DateSerialization();

    /**
     * SimpleDateFormat is not thread-safe, so every use below locks on this shared instance.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private DateSerialization() {
    }

    /**
     * Returns null for a null element. If parsing throws ParseException, it logs a warning and
     * also returns null rather than failing the whole parse.
     */
    public Date deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) {
        Date date = null;
        if (json != null) {
            try {
                synchronized (dateFormat) {
                    date = dateFormat.parse(json.getAsString());
                }
            } catch (ParseException e) {
                AppLogger.logWarning(e);
            }
        }
        return date;
    }

    /**
     * A null date produces a null element.
     */
    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
        if (date != null) {
            synchronized (dateFormat) {
                return new JsonPrimitive(dateFormat.format(date));
            }
        }
        return null;
    }
}
