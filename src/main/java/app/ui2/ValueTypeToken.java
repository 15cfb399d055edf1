package app.ui2;

import app.model.Design;
import com.google.gson.reflect.TypeToken;

/**
 * Gson type token for deserializing a single Design.
 */
public final class ValueTypeToken extends TypeToken<Design> {
}
