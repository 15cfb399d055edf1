/*
 * Loads the country list from the countries.json asset and holds each country's code, name and
 * coordinates under Gson field names. The static getAll forwards to Companion.getAll with mask 2,
 * which resets flag to false and keeps the failure callback. Callers get either the mapped list,
 * or null after the callback has been told why.
 */
package com.dorderio.app.model;

import android.content.Context;
import android.content.res.AssetManager;

import com.dorderio.app.utilities.UtilsKt;
import com.google.gson.annotations.SerializedName;

import app.core.AppLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;

public final class Country {
    public static final Companion Companion = new Companion();
    @SerializedName("code")
    private final String code;
    @SerializedName("lat")
    private final double lat;
    @SerializedName("lon")
    private final double lon;
    @SerializedName("name")
    private final String name;

    public static final class Companion {
        private Companion() {
        }

        // Bits 2 and 4 of mask mark flag and onError as left at their defaults
        public static List getAll(Country.Companion companion, Context context, boolean flag, Function1 onError, int mask) {
            if ((mask & 2) != 0) {
                flag = false;
            }
            // list stays null unless the asset is opened and parsed, so a null context,
            // AssetManager or stream, or any thrown error, all return null.
            ArrayList list = null;
            if ((mask & 4) != 0) {
                onError = null;
            }
            if (context != null) {
                try {
                    AssetManager assets = context.getAssets();
                    if (assets != null) {
                        InputStream inputStream = assets.open("countries.json");
                        if (inputStream != null) {
                            JSONArray jsonArray = new JSONArray(AppLogger.INSTANCE.readStreamOf(inputStream));
                            ArrayList countries = new ArrayList();
                            // UtilsKt.mapJsonArrayTo maps each element of the parsed array into
                            // countries, using a CountryNameMapper built from flag and that same
                            // list.
                            UtilsKt.mapJsonArrayTo(jsonArray, countries, new CountryNameMapper(flag, countries));
                            list = countries;
                        }
                    }
                } catch (Throwable e) {
                    // Any Throwable, including a JSON parse error, is logged first and then passed
                    // to onError when one was given.
                    AppLogger.logError(e);
                    if (onError != null) {
                        onError.invoke(e);
                    }
                }
            }
            return list;
        }
    }

    /** The countries of countries.json; null, after onFailure, when it can't be read. */
    public static List<Country> getAll(Context context, Function1<Throwable, kotlin.Unit> onFailure) {
        return Companion.getAll(Companion, context, false, onFailure, 2);
    }

    /**
     * Bits 2, 4 and 8 of mask replace name with an empty string, lat with 0.0 and lon with 0.0;
     * other bits change nothing.
     */
    public Country(String code, String name, double lat, double lon, int mask) {
        name = (mask & 2) != 0 ? "" : name;
        lat = (mask & 4) != 0 ? 0.0d : lat;
        lon = (mask & 8) != 0 ? 0.0d : lon;
        this.code = code;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
    }

    public Country(String code, String name) {
        // Mask 12 sets bits 4 and 8, so lat and lon become 0.0 while the given name is kept.
        this(code, name, 0.0d, 0.0d, 12);
    }

    public final String getCode() {
        return this.code;
    }

    public final double getLat() {
        return this.lat;
    }

    public final double getLon() {
        return this.lon;
    }

    public final String getName() {
        return this.name;
    }
}
