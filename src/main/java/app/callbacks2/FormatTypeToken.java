package app.callbacks2;

import app.model.Format;
import com.google.gson.reflect.TypeToken;

/**
 * Gson type token for reading a single Format from JSON.
 */
public final class FormatTypeToken extends TypeToken<Format> {
}
