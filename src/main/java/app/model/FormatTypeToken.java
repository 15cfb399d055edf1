package app.model;

import com.google.gson.reflect.TypeToken;

/**
 * Gives Gson the Format type so clone() reads the JSON back as this class.
 */
public final class FormatTypeToken extends TypeToken<Format> {
}
