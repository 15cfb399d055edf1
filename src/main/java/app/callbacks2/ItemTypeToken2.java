package app.callbacks2;

import app.model.Format2;
import com.google.gson.reflect.TypeToken;

/**
 * Gson type token for reading a single Format2 from JSON.
 */
public final class ItemTypeToken2 extends TypeToken<Format2> {
}
